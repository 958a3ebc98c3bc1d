/*
 * Stand-in for the game engine (the native library mynba2k16), which can't be had here.
 * Under Robolectric it receives the natives of CDAndroidNativeCalls: it records every call it gets
 * (which native, the id and the payload) for its caller to read, and answers
 * onEmbeddedBrowserEvent by a rule its caller can set (default true: load in place).
 * It does nothing more. Tests call reset() before each run.
 */
package engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k16.CDAndroidNativeCalls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed native appends a Call with its name, an id and a payload to one static list,
 * locking that list while it does. Lifecycle calls record id 0, except onActivityResult, which
 * records requestCode. calls() returns a copy of the list, and calls(name) filters that copy.
 * onEmbeddedBrowserEvent answers with browserRule's result, and reset() clears the list and
 * restores the rule that accepts every URL.
 */
@Implements(CDAndroidNativeCalls.class)
public class ShadowCDAndroidNativeCalls {

    /** One call the engine got. */
    public static final class Call {
        public final String name;
        public final int id;
        public final Object payload;

        Call(String name, int id, Object payload) {
            this.name = name;
            this.id = id;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return name + "(" + id + ", " + payload + ")";
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static BiPredicate<Integer, String> browserRule = (id, url) -> true;

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls with this name, in order. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    public static void setBrowserRule(BiPredicate<Integer, String> rule) {
        browserRule = rule;
    }

    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        browserRule = (id, url) -> true;
    }

    private static void record(String name, int id, Object payload) {
        synchronized (calls) {
            calls.add(new Call(name, id, payload));
        }
    }

    @Implementation
    protected static void onCreate(Activity activity, Bundle savedInstanceState) {
        record("onCreate", 0, savedInstanceState);
    }

    @Implementation
    protected static void onStart(Activity activity) {
        record("onStart", 0, activity);
    }

    @Implementation
    protected static void onResume() {
        record("onResume", 0, null);
    }

    @Implementation
    protected static void onPause() {
        record("onPause", 0, null);
    }

    @Implementation
    protected static void onStop() {
        record("onStop", 0, null);
    }

    @Implementation
    protected static void onDestroy() {
        record("onDestroy", 0, null);
    }

    @Implementation
    protected static void onSaveInstanceState(Bundle outState) {
        record("onSaveInstanceState", 0, outState);
    }

    @Implementation
    protected static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        record("onActivityResult", requestCode, data);
    }

    @Implementation
    protected static String returnGooglePlayPublicKey() {
        record("returnGooglePlayPublicKey", 0, null);
        return null;
    }

    @Implementation
    protected static void deliverLong(int id, long data) {
        record("deliverLong", id, data);
    }

    @Implementation
    protected static void deliverDouble(int id, double data) {
        record("deliverDouble", id, data);
    }

    @Implementation
    protected static void deliverString(int id, String data) {
        record("deliverString", id, data);
    }

    @Implementation
    protected static void deliverObject(int id, Object data) {
        record("deliverObject", id, data);
    }

    @Implementation
    protected static void deliverBundle(int id, Bundle data) {
        record("deliverBundle", id, data);
    }

    @Implementation
    protected static void deliverBoolean(int id, boolean data) {
        record("deliverBoolean", id, data);
    }

    @Implementation
    protected static boolean onEmbeddedBrowserEvent(int webViewID, String url) {
        record("onEmbeddedBrowserEvent", webViewID, url);
        return browserRule.test(webViewID, url);
    }
}
