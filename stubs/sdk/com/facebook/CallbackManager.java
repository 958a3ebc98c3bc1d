/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:CallbackManager). The SDK's screens
 * (login, dialogs) are started for a result; the activity hands that result to onActivityResult
 * here, which passes it to whatever registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    /** What a login or dialog registers to get its screen's result. */
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    private CallbackManager() {
    }

    public synchronized void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    /** Returns whether a callback took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = mCallbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
