package com.draratro.snei.np.android.sso.client.internal.registry;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * The one slot through which the browser and WebView activities hand their result to the
 * launcher waiting for it. The operation queue runs one launch at a time, so one slot is enough.
 * Each registration takes one result.
 */
public final class BrowserResponseRegistry {

    private static final BrowserResponseRegistry INSTANCE = new BrowserResponseRegistry();

    private ResultReceiver receiver = null;

    private BrowserResponseRegistry() {
    }

    public static BrowserResponseRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(ResultReceiver receiver) {
        this.receiver = receiver;
    }

    public synchronized void unregister() {
        this.receiver = null;
    }

    public synchronized boolean isAvailable() {
        return receiver != null;
    }

    public synchronized void onSuccess(Bundle result) {
        send(Activity.RESULT_OK, result);
    }

    public synchronized void onError(Bundle result) {
        send(Activity.RESULT_CANCELED, result);
    }

    private void send(int resultCode, Bundle result) {
        if (receiver != null) {
            receiver.send(resultCode, result);
            receiver = null;
        }
    }
}
