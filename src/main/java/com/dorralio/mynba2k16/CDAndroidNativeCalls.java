/*
 * Declares the Java side of a JNI bridge. Lifecycle, input, sensor, purchase, HTTP and browser
 * events are passed to native methods. Generic deliver methods hand native code one value of a
 * given type together with an int id. Most of the constants are those ids, grouped by feature, and
 * the first group is a set of billing response codes. Each native method throws
 * UnsatisfiedLinkError if it is called before the library supplying it has been loaded.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** <p>Native entry points, and the ids used to deliver data to native code.</p>
  *
  */
public class CDAndroidNativeCalls
{
    /**
     * Only the number crosses the bridge, so these values must match the codes native code
     * compares against.
     */
    public static final int ANDROID_BILLING_RESPONSE_RESULT_OK = 0;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Ids for the deliver methods: the id is the only tag telling native code what a value means,
     * so each must stay unique and in step with native code. The Facebook results use 1 to 8.
     */
    public static final int ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN = 1;
    public static final int ANDROID_DELIVER_FACEBOOK_EXPIRES = 2;
    public static final int ANDROID_DELIVER_FACEBOOK_SUCCESS = 3;
    public static final int ANDROID_DELIVER_FACEBOOK_CANCELED = 4;
    public static final int ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG = 5;
    public static final int ANDROID_DELIVER_FACEBOOK_ERROR_MSG = 6;
    public static final int ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS = 7;
    public static final int ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED = 8;

    /**
     * Purchase ids continue the numbering at 9 to 14.
     */
    public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE = 9;
    public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED = 10;
    public static final int ANDROID_DELIVER_PURCHASE_SDK_AVAILABLE = 11;
    public static final int ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS = 12;
    public static final int ANDROID_DELIVER_PURCHASE_ENTITLED_SKU = 13;
    public static final int ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS = 14;

    /**
     * GameCircle ids run from 15 to 25.
     */
    public static final int ANDROID_DELIVER_GAMECIRCLE_READY = 15;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_DESCRIPTION = 16;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_TITLE = 17;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS = 18;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS = 19;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN = 20;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED = 21;
    public static final int ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE = 22;
    public static final int ANDROID_DELIVER_GAMECIRCLE_ERROR = 23;
    public static final int ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS = 24;
    public static final int ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE = 25;
    
    public static final int ANDROID_DELIVER_EXIT_GAME = 26;

    public static final int ANDROID_DELIVER_PLAYHAVEN_STRING = 27;
    
    /**
     * Further Facebook ids, numbered after the earlier groups rather than next to ids 1 to 8.
     */
    public static final int ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT = 28;
    public static final int ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT = 29;
    public static final int ANDROID_DELIVER_FACEBOOK_PICKED_FRIEND = 30;
    
    /**
     * Result id for the soft keyboard.
     */
    public static final int ANDROID_DELIVER_SOFT_KEYBOARD_RESULT = 31;
    
    public static final int ANDROID_DELIVER_MY2K_SSO_RESULT = 32;

    public static final int ANDROID_DELIVER_PURCHASE_OBJECT = 34;
    
    public static final int ANDROID_DELIVER_DEEP_LINK = 35;
    
    public static final int ANDROID_DELIVER_AMAZON_MESSAGING_DEVICE_ID = 36;
    
    /**
     * Google game service ids run from 37 to 44.
     */
    public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTED = 37;
    public static final int ANDROID_DELIVER_GOOGLE_GAME_DISCONNECTED = 38;
    public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED = 39;
    public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT = 40;
    public static final int ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS = 41;    
    public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED = 42;
    public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIEND = 43;
    public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE = 44;
    
    /**
     * GCM registration ids run from 45 to 49.
     */
    public static final int ANDROID_DELIVER_GCM_REGISTERED = 45;
    public static final int ANDROID_DELIVER_GCM_UNREGISTERED = 46;
    public static final int ANDROID_DELIVER_GCM_ERROR = 47;
    public static final int ANDROID_DELIVER_GCM_RECOVERABLE_ERROR = 48;
    public static final int ANDROID_DELIVER_GCM_DELETED = 49;
    
    public static final int ANDROID_DELIVER_GOOGLE_SIGNED_OUT = 50;
    public static final int ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED = 51;
    
    public static final int ANDROID_DELIVER_SONY_PSN = 52;
    public static final int ANDROID_DELIVER_XBOX_LIVE = 53;
    
    public static final int ANDROID_DELIVER_STEAM = 54;

    /**
     * CDEmbeddedVideoView sends ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW through deliverBundle, with
     * "isOpen" set to 1 when a video starts and 0 when it is closed.
     */
    public static final int ANDROID_DELIVER_EMBEDDED_WEB_VIEW = 55;
    public static final int ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW = 56;
    public static final int ANDROID_DELIVER_ALERT_BUTTON_PRESS = 57;
    
    public static final int ANDROID_DELIVER_SURFACE_TEXTURE_FRAME_AVAILABLE = 58;

    
    /**
     * Lifecycle hooks named after Activity callbacks. onStart, onCreate and onActivityResult also
     * receive the activity itself.
     */
    public static native void onStart(Activity activity);
    public static native void onStop();
    public static native void onCreate(Activity activity, Bundle savedInstanceState);
    public static native void onDestroy();
    public static native void onPause();
    public static native void onResume();
    public static native void onSaveInstanceState(Bundle outState);
    public static native void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public static native String returnGooglePlayPublicKey();
    /**
     * Passes a native address as a long, along with a VM object.
     */
    public static native void setHTTPProcessInstance(long ptr, Object java_vm);

    /**
     * Passes its on/off switches as int values rather than boolean.
     */
    public static native void lifeCycleEvent(int states, Object currentActivity, Object EGLContext, int ShutDownActions, int bCloudEnabled, int bMediaShareEnabled, int bImageProcessingEnabled);
    /**
     * Both input methods pass the event fields as primitives, plus the device name for keys, and
     * return a boolean computed by native code.
     */
    public static native boolean onTouchEvent(int action, int pointerIndex, int x, int y, int historySize, float pressure, float touchsize, long eventTime, boolean doUpDown, int meta, int deviceID);
    public static native boolean onKeyEvent(int action, int keyCode, int modifier, int additionalModifier, int repeatCount, int anum, int at, int deviceID, String name, long theTime);

    /**
     * Receives the display size twice, as screen and as native screen width and height, together
     * with the refresh rate.
     */
    public static native void initalizeEGLSuccessful(int buildversion, int screenwidth, int screenheight, int nativeScreenWidth, int nativeScreenHeight, int refreshRate);
    public static native void onSensorChanged(int sensorType, long eventTime, float x, float y, float z);
    /**
     * One deliver method per value type; the id constants above tell native code how to read the
     * value.
     */
    public static native void deliverLong(int id, long data);
    public static native void deliverDouble(int id, double data);
    public static native void deliverString(int id, String data);
    public static native void deliverObject(int id, Object data);
    public static native void deliverBundle(int id, Bundle data);
    public static native void deliverBoolean(int id, boolean data);

    /**
     * Gamepad input arrives as four stick axes, or as a single button type.
     */
    public static native void onJoystickEvent(float left_x, float left_y, float right_x, float right_y);
    public static native void onGamepadButtonEvent(int buttonType);
    
    /**
     * Purchase results cross as strings and an Object that is passed through unchanged; only the
     * consumption response carries the consumed flag.
     */
    public static native void deliverConsumptionResponse(int responseCode, String sku, String JSONData, Object googleResponseData, boolean consumed, int appledatahash);
    public static native void deliverPurchaseResponse(int responseCode, String sku, String JSONData, String ProviderSpecificData);
    public static native void deliverPurchaseItemDescription(String localizedprice, String priceamount, String pricecurrencycode, String currencysymbol, String localizedtitle, String localizeddescription);

    /**
     * HTTP results are matched by job_id and carry the body bytes together with a separate size.
     */
    public static native void deliverHTTPResults(long job_id, byte[] data, int size, String url, String error_string, String headers);
    
    public static native boolean onEmbeddedBrowserEvent(int webViewID, String url);
    public static native void onTextChanged(String theText, int cursorPosition);
}
