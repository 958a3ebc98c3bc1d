package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * CompanionUtilManager is Main class of Companion Utility.
 * <p>
 * CompanionUtilManager connect to PlayStation 4 by calling
 * {@link CompanionUtilManager#connectAndStartGame}.<br>
 * <p>
 * CompanionUtilManager disconnect from PlayStation 4 by calling
 * {@link CompanionUtilManager#disconnect}.<br>
 * <p>
 * Before start connect PlayStation 4, must bind to service by calling
 * {@link CompanionUtilManager#bindService}.<br>
 * <p>
 * Application can receive notifications in {@link Handler}.<br>
 * {@link Handler} will notify Application using to
 * {@link Message#what} and {@link Message#obj}.<br>
 * </p>
 * <br>
 */
public class CompanionUtilManager {

    private final static String TAG = CompanionUtilManager.class.getSimpleName();

	static final String INTENT_CANCEL_ACTION = "com.ralverio.companionutil.CANCEL_ACTION";

	static final String KEY_REQUEST_CODE = "request_code";
	static final String KEY_RESULT_CODE = "result_code";

    static final public int MAX_NUMBER_GAME_TITLE_ID = 10;

    static final public int REQUEST_CONNECT_AND_START_GAME = 256;
    static final public int REQUEST_OPEN_REMOTE_OSK = 257;
    static final public int REQUEST_DISCONNECT = 258;
    static final public int REQUEST_BIND_SERVICE = 259;
    static final public int REQUEST_UNBIND_SERVICE = 260;
    static final public int REQUEST_SIGNIN = 261;
    static final public int REQUEST_SIGNIN_AS_ANOTHER_USER = 262;
    static final public int REQUEST_SIGNIN_TRANSPARENT = 263;

    static final public int TYPE_SIGNIN_TRANSPARENT_INDICATOR = 0;
    static final public int TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR = 1;

	// Message ID
    static final public int NOTIFY_NETWORK_DISCONNECT = 512;
    static final public int NOTIFY_DISCOVERY = 513;
    static final public int NOTIFY_SIGNIN_ACCOUNT_UPDATED = 514;

	// Broadcast address
	static public String	mBroadCastAddress		= null;

    private ICompanionUtilSessionService mSessionServiceIf = null;
    private int mOffset = 0;

	private ICompanionUtilManagerOnCallbackListener mBindCallback;

    private List<HttpRequestBase> mRequestArray = new ArrayList<HttpRequestBase>();

    public CompanionUtilManager(int offset) {
    	mOffset = offset;
	}

    private Activity mHostActivity = null;

    private Activity getHostActivity() {
        return mHostActivity;
    }

    private void setHostActivity(Activity hostActivity) {
        mHostActivity = hostActivity;
    }

    // start Activity for result, warning when the host is finishing
    private void startActivityForResult(Activity hostActivity, Intent intent,
                                        int offsetRequestCode) {
        // hostActivity is finishing?
        if (hostActivity.isFinishing()) {
            CompanionUtilLogUtil.w(TAG, "startActivityForResult on isFinishing");
        }
        hostActivity.startActivityForResult(intent, offsetRequestCode);
    }

	private static String getApplicationName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String applicationName = null;

		// The application label is the fallback name. It is replaced by the label of the package's
		// launcher activity when one is found.
		applicationName = context.getApplicationInfo().loadLabel(packageManager).toString();
		List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		List<ResolveInfo> topActivities = packageManager.queryIntentActivities(intent, 0);
		for (ResolveInfo ri : topActivities) {
			if (ri.activityInfo.packageName.equals(packageName)) {
				applicationName = ri.activityInfo.loadLabel(packageManager).toString();
				break;
			}
		}

		return applicationName;
	}

    static void setApplicationInfo(Context context) {
		CompanionUtilStoreApplicationInfo storeApplicationInfo = CompanionUtilStoreApplicationInfo.getInstance();
		storeApplicationInfo.setInfo(1281);
		String applicationName = getApplicationName(context);
		storeApplicationInfo.setName(applicationName);
		storeApplicationInfo.setOsVersion(Build.VERSION.RELEASE);
		storeApplicationInfo.setModelName(Build.MANUFACTURER + "/" + Build.MODEL);

		String packageName = context.getPackageName();
		storeApplicationInfo.setPackageName(packageName);

		PackageInfo packageInfo;
		try {
			// If the package cannot be found, the app version is simply left unset.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			storeApplicationInfo.setAppVersion(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
    }

    // Service connection
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionUtilLogUtil.i(TAG, "onServiceConnected");
            // The cast assumes the binder comes from CompanionUtilSessionService in the same
            // process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();

			// The pending bind callback fires only once the service interface is available, and it
			// is cleared so it is delivered at most once.
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				mSessionServiceIf.registerCallback(mCallback);
				if (null != mBindCallback) {
					deliver(mBindCallback, -1);
					mBindCallback = null;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");
            // Guarded because unbindServiceInternal may already have cleared the interface.
            if(null != mSessionServiceIf) {
                mSessionServiceIf.unregisterCallback(mCallback);
                mSessionServiceIf = null;
            }
        }
    };
    private ICompanionUtilSessionServiceCallback mCallback =
    		new ICompanionUtilSessionServiceCallback() {
        @Override
        public void onResultReady(int cmd, Object result) {
            CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");

            // Service command ids are translated into the public NOTIFY_* message ids. Only the
            // discovery message carries the service's result object, and any other id is ignored.
            // Nothing is posted when no handler is set, for example after an unbind.
            switch( cmd ) {
            case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
				if (mHandler != null) {
					Message message = mHandler.obtainMessage();
					message.what = NOTIFY_SIGNIN_ACCOUNT_UPDATED;
					message.obj = null;
					mHandler.sendMessage(message);
				}
				break;
			case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
				if (mHandler != null) {
					Message message = mHandler.obtainMessage();
					message.what = NOTIFY_NETWORK_DISCONNECT;
					message.obj = null;
					mHandler.sendMessage(message);
				}
				break;
			case CompanionUtilSessionService.CALLBACK_RESULT_ANONYMOUS_DISCOVERY:
				if (mHandler != null) {
					Message message = mHandler.obtainMessage();
					message.what = NOTIFY_DISCOVERY;
					message.obj = result;
					mHandler.sendMessage(message);
				}
				break;
            default:
                break;
            }
       }
    };

	// Handler
	private Handler	mHandler;

    /**
     * Binding to {@link CompanionUtilSessionService}.
     * <p>
     * 
     * @param hostActivity
     *            Activity of Host application.<br>
     * @param handler
     *            For reception of notification<br>
     *            <ul>
     *            <li>NOTIFY_NETWORK_DISCONNECT: Disconnected from Network. No
     *            parameter.</li>
     *            <li>NOTIFY_DISCOVERY: PlayStation 4 discovery information.
     *            Parameter(DiscoveryData).</li>
     *            </ul>
     *            <br>
     * @return true: success | false: failure
     */
	private boolean
	bindServiceInternal(Activity hostActivity, Handler handler) {
		boolean success = true;

		CompanionUtilAdjustRatio.initialize(hostActivity.getApplicationContext());
    	setHostActivity(hostActivity);

		mHandler = handler;

    	// Binding happens only when no interface is held yet. If already connected, the handler
    	// and host are still replaced and the call reports success.
    	if (mSessionServiceIf == null) {
			Intent serviceIntent = new Intent(hostActivity, CompanionUtilSessionService.class);
			serviceIntent.putExtra("KEY_IS_SYSTEM_COMPANION", false);
			success = hostActivity.bindService(serviceIntent, mServiceConnection, Context
					.BIND_AUTO_CREATE);
		}
		return success;
	}

	/**
	 * Binding to {@link CompanionUtilSessionService}.
	 * Result is
	 * {@link Activity#onActivityResult(int requestCode, int resultCode, Intent data)}
	 * .<br>
	 * <p>
	 *
	 * @param hostActivity
	 *            Activity of Host application.<br>
	 * @param handler
	 *            For reception of notification<br>
	 *
	 *            <ul>
	 *            <li>NOTIFY_NETWORK_DISCONNECT: Disconnected from Network. No
	 *            parameter.</li>
	 *            <li>NOTIFY_DISCOVERY: PlayStation 4 discovery information.
	 *            Parameter(DiscoveryData).</li>
	 *            </ul>
	 *            <br>
	 */
    public void bindService(Activity hostActivity, Handler handler) {
		CompanionUtilLogUtil.i(TAG, "bindService call");
		// The result code starts at 2 (failure) and becomes -1 (success) only when bindService
		// succeeds. That value is then returned through the dummy activity's result.
		int ret = 2;

		if (bindServiceInternal(hostActivity, handler)) {
			ret = -1;
		}

        // A result-less operation is routed through a dummy activity so that the host receives it
        // in onActivityResult, just like the activity-based calls.
        Intent dummyActivity = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_BIND_SERVICE);
        dummyActivity.putExtra(KEY_RESULT_CODE, ret);
        dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(hostActivity, dummyActivity, mOffset + REQUEST_BIND_SERVICE);
	}

	/**
	 * Binding to {@link CompanionUtilSessionService}.
	 * <p>
	 *
	 * @param hostActivity
	 *            Activity of Host application.<br>
	 * @param handler
	 *            For reception of notification<br>
	 *
	 *            <ul>
	 *            <li>NOTIFY_NETWORK_DISCONNECT: Disconnected from Network. No
	 *            parameter.</li>
	 *            <li>NOTIFY_DISCOVERY: PlayStation 4 discovery information.
	 *            Parameter(DiscoveryData).</li>
	 *            </ul>
	 *            <br>
	 * @param callback
	 *            Called on bind result.
	 */
    public void bindService(Activity hostActivity, Handler handler,
			ICompanionUtilManagerOnCallbackListener callback) {
		CompanionUtilLogUtil.i(TAG, "bindService(callback) call");
		int ret = 2;

		if (bindServiceInternal(hostActivity, handler)) {
			// bindService returned true but the connection has not arrived yet. The callback is
			// parked in mBindCallback, and onServiceConnected delivers -1 to it later. Only one
			// pending callback is kept, so a second call before the connection replaces it.
			if (null == mSessionServiceIf ) {
				mBindCallback = callback;
				return;
			}

			ret = -1;
		}
        deliver(callback, ret);
    }

    private void unbindServiceInternal() {
        if(null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }
        // The host is cleared below. The unbind must therefore use it before the fields are reset.
        Activity hostActivity = getHostActivity();

        hostActivity.unbindService(mServiceConnection);

        // unregister callback
        mSessionServiceIf.unregisterCallback(mCallback);
        mSessionServiceIf = null;

    	setHostActivity(null);

		mHandler = null;
    }

	/**
	 * Unbinds server.
	 *
	 * @throws CompanionUtilException
	 *             if not bind service.
	 *
	 */
    public void unbindService() {
    	CompanionUtilLogUtil.i(TAG, "unbindService call");

		// The host is read before unbindServiceInternal sets it to null, because it is needed
		// afterward to start the dummy activity.
		Activity hostActivity = getHostActivity();
    	unbindServiceInternal();

        Intent dummyActivity = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_UNBIND_SERVICE);
        dummyActivity.putExtra(KEY_RESULT_CODE, -1);
        dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, dummyActivity, mOffset + REQUEST_UNBIND_SERVICE);
    }

	/**
	 * Unbinds server.
	 *
	 * @param callback
	 *            Called on unbind result.
	 * @throws CompanionUtilException
	 *             if not bind service.
	 *
	 */
    public void unbindService(ICompanionUtilManagerOnCallbackListener callback) {
		CompanionUtilLogUtil.i(TAG, "unbindService(callback) call");
    	unbindServiceInternal();
        deliver(callback, -1);
	}

	/**
	 * Connect to PlayStation 4 and start Game by titleID.
	 * <p>
	 *
	 * @param titleIdList
	 *            Title ID of game to start.<br>
	 *            <p>
	 * @throws IllegalArgumentException
	 *             if the list is empty or has more than MAX_NUMBER_GAME_TITLE_ID entries.
	 * @throws CompanionUtilException
	 *             <ul>
	 *             <li>Not bind(use before {@link #bindService}.</li>
	 *             <li>Initial data not set (use before
	 *             {@link #setInitialInfo}).</li>
	 *             </ul>
	 */
	public void connectAndStartGame(ArrayList<String> titleIdList) {
		CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
		// An empty list or one longer than MAX_NUMBER_GAME_TITLE_ID (10) is rejected before any
		// service check.
		if (0 == titleIdList.size() || MAX_NUMBER_GAME_TITLE_ID < titleIdList.size() ) {
			throw new IllegalArgumentException("titleIdList is bad size");
		}

        if(null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
		}
		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		if( !storeInitialInfo.hasInitialData() ) {
			throw new CompanionUtilInitialInfoException("not set initial data", 2);
		}
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, titleIdList);

        Activity hostActivity = getHostActivity();

        Intent dummyActivity = new Intent(hostActivity, CompanionUtilDummyActivity.class);
        dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_CONNECT_AND_START_GAME);
        dummyActivity.putExtra(KEY_RESULT_CODE, -1);
        dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(hostActivity, dummyActivity, mOffset + REQUEST_CONNECT_AND_START_GAME);
	}

	private void disconnectInternal() {
		if (null == mSessionServiceIf) {
			throw new CompanionUtilException("not exist bind service");
		}
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
	}

	/**
	 * Disconnect with PlayStation 4.
	 * <p>
	 *
	 * @throws CompanionUtilException
	 *             if not bind service.
	 * 
	 */
	public void disconnect() {
		CompanionUtilLogUtil.i(TAG, "disconnect call");

		// Read before the disconnect command so the dummy activity is started from the same host.
		Activity hostActivity = getHostActivity();
		disconnectInternal();

		Intent dummyActivity = new Intent(hostActivity,
				CompanionUtilDummyActivity.class);
		dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_DISCONNECT);
		dummyActivity.putExtra(KEY_RESULT_CODE, -1);
		dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(hostActivity, dummyActivity, mOffset
				+ REQUEST_DISCONNECT);
	}

	/**
	 * Disconnect with PlayStation 4.
	 * <p>
	 *
	 * @param callback
	 *            Called on disconnect result.
	 * @throws CompanionUtilException
	 *             if not bind service.
	 *
	 */
	public void disconnect( ICompanionUtilManagerOnCallbackListener callback ) {
		CompanionUtilLogUtil.i(TAG, "disconnect(callback) call");
		disconnectInternal();
		deliver(callback, -1);
	}

	/**
	 * Open keyboard of PlayStation 4.
	 * <p>
	 *
	 * @throws CompanionUtilException
	 *             if not bind service.
	 */
    public void openRemoteOsk() {
        CompanionUtilLogUtil.i(TAG, "openRemoteOsk call");
        if( null == mSessionServiceIf ) {
            throw new CompanionUtilException("not exist bind service");
        }

        Activity hostActivity = getHostActivity();

        Intent remoteOskActivity = new Intent(hostActivity, CompanionUtilRemoteOskActivity.class);
        remoteOskActivity.putExtra(KEY_REQUEST_CODE, REQUEST_OPEN_REMOTE_OSK);
        remoteOskActivity.putExtra(KEY_RESULT_CODE, -1);

        startActivityForResult(hostActivity, remoteOskActivity, mOffset + REQUEST_OPEN_REMOTE_OSK);
    }

	/**
	 * Setting of initial data.<br>
	 * The given info is cloned; an unknown server is replaced by 0.<br>
	 * <p>
	 *
	 * @param initialInfo
	 *            Initial config information.<br>
	 * @throws CompanionUtilException
	 *             if not bind service.
	 * @throws CompanionUtilInitialInfoException
	 *             if already set initial data.
	 */
	public void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
		CompanionUtilLogUtil.i(TAG, "setInitialInfo call");

		if (null == mSessionServiceIf) {
			throw new CompanionUtilException("not exist bind service");
		}

		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo
				.getInstance();
		// Initial info can be set only once. A second call throws
		// CompanionUtilInitialInfoException with code 1.
		if (storeInitialInfo.hasInitialData()) {
			throw new CompanionUtilInitialInfoException("already set initial Info", 1);
		}
		// A clone is stored so later changes by the caller do not affect the stored info. Any
		// server value other than 0 or 1 becomes 0.
		CompanionUtilInitialInfo localInitialInfo = initialInfo.clone();
		if (localInitialInfo.getServer() != 0
				&& localInitialInfo.getServer() != 1) {
			localInitialInfo.setServer(0);
		}
		storeInitialInfo.setInitialInfo(localInitialInfo);

		// These calls use the current host activity, so bindService must have set it first. The
		// service check above helps ensure that.
		CompanionUtilNpAccountManager.setConfigAttribute(mHostActivity,
				localInitialInfo.getServer());
		CompanionUtilManager.setApplicationInfo(mHostActivity);
	}

	/**
	 * Signin to PlayStation Network.
	 * <p>
	 *
	 * @throws CompanionUtilException
	 *             if not bind service.
	 * @throws CompanionUtilInitialInfoException
	 *             if not set initial data.
	 */
	public void signin() {
		CompanionUtilLogUtil.i(TAG, "signin call");

		if (null == mSessionServiceIf) {
			throw new CompanionUtilException("not exist bind service");
		}

		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo
				.getInstance();
		if (!storeInitialInfo.hasInitialData()) {
			throw new CompanionUtilInitialInfoException("not set initial data", 2);
		}

		Activity hostActivity = getHostActivity();
		Intent dummyActivity = new Intent(hostActivity,
				CompanionUtilDummyActivity.class);

		dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN);
		dummyActivity.putExtra(KEY_RESULT_CODE, -1);
		dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(hostActivity, dummyActivity, mOffset + REQUEST_SIGNIN);
	}

	/**
	 * Signin to PlayStation Network.
	 * <p>
	 *
	 * @param type type of login screen
	 *            (TYPE_SIGNIN_TRANSPARENT_INDICATOR or
	 *            TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR).
	 * @throws CompanionUtilException
	 *             if not bind service.
	 * @throws CompanionUtilInitialInfoException
	 *             if not set initial data.
	 */
	public void signinTransparent(int type) {
		CompanionUtilLogUtil.i(TAG, "signinTransparent call");

		if (null == mSessionServiceIf) {
			throw new CompanionUtilException("not exist bind service");
		}

		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo
				.getInstance();
		if (!storeInitialInfo.hasInitialData()) {
			throw new CompanionUtilInitialInfoException("not set initial data", 2);
		}

		Activity hostActivity = getHostActivity();
		Intent dummyActivity = new Intent(hostActivity,
				CompanionUtilDummyActivity.class);

		dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_TRANSPARENT);
		dummyActivity.putExtra(KEY_RESULT_CODE, -1);
		dummyActivity.putExtra("type", type);
		dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(hostActivity, dummyActivity, mOffset + REQUEST_SIGNIN_TRANSPARENT);
	}

	/**
	 * Signin as another user(copy user) PlayStation Network.
	 * <p>
	 *
	 * @throws CompanionUtilException
	 *             if not bind service.
	 * @throws CompanionUtilInitialInfoException
	 *             if not set initial data.
	 */
	public void signinAsAnotherUser() {
		CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");

		if (null == mSessionServiceIf) {
			throw new CompanionUtilException("not exist bind service");
		}

		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo
				.getInstance();
		if (!storeInitialInfo.hasInitialData()) {
			throw new CompanionUtilInitialInfoException("not set initial data", 2);
		}
		Activity hostActivity = getHostActivity();
		Intent dummyActivity = new Intent(hostActivity,
				CompanionUtilDummyActivity.class);

		dummyActivity.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_AS_ANOTHER_USER);
		dummyActivity.putExtra(KEY_RESULT_CODE, -1);
		dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(hostActivity, dummyActivity, mOffset + REQUEST_SIGNIN_AS_ANOTHER_USER);
	}

	/**
	 * Check signin to PlayStation Network.
	 * <p>
	 *
	 * @return Check result.
	 * @throws CompanionUtilException
	 *             if not bind service.
	 */
    public boolean isSignin() {
		// The log text reads "signin" even though this method is isSignin.
		CompanionUtilLogUtil.i(TAG, "signin call");

        if(null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        return storeToken.hasAccessToken();
    }

	/**
	 * Get SignIn Online ID.
	 * <p>
	 * 
	 * @return Online ID
	 * @throws CompanionUtilException
	 *             if not bind service,
	 * @throws CompanionUtilNotSigninException
	 *             if not sign-in.
	 * 			   <p>
	 */
	public String getOnlineId() {
		CompanionUtilLogUtil.i(TAG, "getOnlineId call");
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }
		CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
		if (storeToken.hasAccessToken()) {
			CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
			return storeAccount.getOnlineId();
		}
		throw new CompanionUtilNotSigninException("not exist access token");
	}

	/**
	 * Get access token.
	 * <p>
	 *
	 * @return AccessToken
	 * @throws CompanionUtilException
	 *             if not bind service,
	 * @throws CompanionUtilNotSigninException
	 *             if not sign-in.
	 *             <p>
	 */
    public String getAccessToken() {
        CompanionUtilLogUtil.i(TAG, "getAccessToken call");
        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }
		CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        if( storeToken.hasAccessToken() ) {
            return storeToken.getAccessToken();
        } else {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
    }

	/**
	 * Access the Web API of PlayStation Network.
	 * Resolve the base URL of the API group (cached after the first lookup).
	 * Set the access token to the HttpRequest applied to API.
	 * Send HttpRequest.
	 * <p>
	 * 
	 * @param npServiceId API group.
	 * @param client HttpClient.
	 * @param request HttpRequestBase to evaluate.
	 * @param responseHandler ResponseHandler.
	 * @return HttpRequest response, or null if the base URL was not found.
	 * @throws CompanionUtilException
	 *             if not bind service.
	 * @throws CompanionUtilNotSigninException
	 *             if not sign-in.
	 * @throws CompanionUtilWebApiException
	 *
	 * @throws ClientProtocolException,
	 *             IOException
	 *             <p>
	 */
    public <T> T psnWebApiSendRequest(String npServiceId, HttpClient client, HttpRequestBase request, ResponseHandler<T> responseHandler)
        throws CompanionUtilWebApiException, ClientProtocolException, IOException, URISyntaxException {
        CompanionUtilLogUtil.i(TAG, "psnWebApiSendRequest call");

        if (null == mSessionServiceIf) {
            throw new CompanionUtilException("not exist bind service");
        }

        CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
        if (!storeToken.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        T response;

        // The base URL lookup runs through this separate GET. It is registered along with the
        // caller's request so that psnWebApiCancelRequest can abort either one while it is in
        // flight.
        HttpGet requestGet = new HttpGet();
        try {
            synchronized ( mRequestArray ) {
                mRequestArray.add(requestGet);
                mRequestArray.add(request);
            }

            // The caller's URI is kept here because it is rewritten to an absolute URL for sending
            // and must be put back in the finally block below. That lets the same request object
            // be sent again.
            String requestUrl 	= request.getURI().toString();
            String baseUrl = null;

            CompanionUtilStoreBaseUrl storeBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
            baseUrl = storeBaseUrl.getCache(npServiceId);
            // A cached base URL for this npServiceId skips the network lookup. On a cache miss the
            // resolved URL is cached, but only after a successful lookup, so a failed lookup is
            // tried again next time.
            if( baseUrl != null ) {
                request.setURI(new URI(combineUrl(baseUrl, requestUrl)));
            } else {
                CompanionUtilNpConfig npConfig = new CompanionUtilNpConfig();
                CompanionUtilBaseUrlClient baseUrlClient = new CompanionUtilBaseUrlClient(npConfig.getNpName(getHostActivity()));
                CompanionUtilBaseUrl baseUrlResponse = baseUrlClient.getBaseUrl(client, requestGet, storeToken.getAccessToken(), npServiceId);
                if( baseUrlResponse == null ) {
                    // Returning null here is the documented result when no base URL is found. The
                    // outer finally still unregisters both requests.
                    return null;
                }
                request.setURI(new URI(combineUrl(baseUrlResponse.url, requestUrl)));
                storeBaseUrl.setCache(npServiceId, baseUrlResponse.url);
            }

            // The bearer header is added just for this call and removed in the finally block, so a
            // reused request never carries a stale token or a duplicate Authorization header.
            Header header = new BasicHeader("Authorization", "Bearer "+storeToken.getAccessToken());
            try {
                request.addHeader(header);
                response = client.execute(request, responseHandler);
            } finally {
                request.removeHeader(header);
                request.setURI(new URI(requestUrl));
            }
        }
        finally {
            synchronized( mRequestArray ) {
                mRequestArray.remove(requestGet);
                mRequestArray.remove(request);
            }
        }
        return response;
	}

    /**
     * Joins the two parts with exactly one slash between them. For example, "h/a/" + "/b" gives
     * "h/a/b", and "h/a" + "b" gives "h/a/b". Any other slashes inside either string are left as
     * they are.
     */
    private String combineUrl( String baseUrl, String serviceUrl ) {
        String joinUrl;
        if( baseUrl.endsWith("/") ) {
            if( serviceUrl.startsWith("/") ) {
                joinUrl = baseUrl + serviceUrl.substring(1);
            } else {
                joinUrl = baseUrl + serviceUrl;
            }
        } else {
            if( serviceUrl.startsWith("/") ) {
                joinUrl = baseUrl + serviceUrl;
            } else {
                joinUrl = baseUrl + "/" + serviceUrl;
            }
        }
        return joinUrl;
    }

	/**
	 * cancel processing of Web API.
	 * <p>
	 * Aborts every request that is still in progress.
	 */
    public void psnWebApiCancelRequest() {
        // The same lock as the add and remove calls in psnWebApiSendRequest, so iterating here
        // cannot race with those list updates. Requests that are already aborted are skipped.
        synchronized( mRequestArray ) {
            for( HttpRequestBase request : mRequestArray ) {
                if( !request.isAborted() ) {
                    request.abort();
                }
            }
        }
    }

	/**
	 * start discovery.
	 * <p>
	 *
	 * @param npTitleIdList
	 *            titleId list.
	 * @throws CompanionUtilException
	 *             if not bind service, not set initial data, discovery already running.
	 * 
	 */
    public void startDiscovery(ArrayList<String> npTitleIdList) {
        CompanionUtilLogUtil.i(TAG, "startDiscovery call");
        if( null == mSessionServiceIf ) {
            throw new CompanionUtilException("not exist bind service");
        }
		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		if( !storeInitialInfo.hasInitialData() ) {
			throw new CompanionUtilInitialInfoException("not set initial data", 2);
		}

        // Command 26 is used as a status query, and its first element contains "true" while
        // discovery is running. A second start is rejected with CompanionUtilDiscoveryException
        // code 1.
        String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null);
        if( result[0].contains("true") ) {
            // Discovery already running
            throw new CompanionUtilDiscoveryException("already running.", 1);
        }
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, npTitleIdList);
    }

	/**
	 * cancel discovery.
	 * <p>
	 * 
	 * @throws CompanionUtilException
	 *             if not bind service, not set initial data.
	 * 
	 */
    public void cancelDiscovery() {
        CompanionUtilLogUtil.i(TAG, "cancelDiscovery call");
        if( null == mSessionServiceIf ) {
            throw new CompanionUtilException("not exist bind service");
        }
		CompanionUtilStoreInitialInfo storeInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		if( !storeInitialInfo.hasInitialData() ) {
			throw new CompanionUtilInitialInfoException("not set initial data", 2);
		}

        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY, null);
    }

    // post the result to the callback on the current thread's looper
    private static void deliver(final ICompanionUtilManagerOnCallbackListener callback, final int param) {
        // A null callback is ignored. The result is posted instead of called directly, so the
        // listener always runs after the calling method returns. This requires a Looper on the
        // calling thread.
        if (null == callback) return;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                callback.resultCallback(param);
            }
        });
    }

    /**
     * get Result of Activity.
     * <p>
     * 
     * @param requestCode
     *            request code.
     * @param resultCode
     *            result code.
     * @param data
     *            result data.
     * @return data of each Function
     */
    public Object getResult(int requestCode, int resultCode, Intent data) {
    	CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + requestCode + "]");
        Object result = null;
        // Request codes arrive shifted by the constructor's offset, so subtracting it recovers the
        // REQUEST_* value. Example: with offset 1000, requestCode 1261 maps to REQUEST_SIGNIN
        // (261). Any code that does not match a request lands in the default branch.
        switch( requestCode-mOffset ) {
        case REQUEST_SIGNIN:
        case REQUEST_SIGNIN_AS_ANOTHER_USER:
        case REQUEST_SIGNIN_TRANSPARENT:
            // A null data Intent means the started activity returned nothing, so a placeholder
            // result carrying error 100 is built in its place. Callers therefore get a non-null
            // result object for these requests.
            if( null != data ) {
                result = (CompanionUtilSigninData) data.getExtras().getSerializable("SigninData");
            } else {
                result = new CompanionUtilSigninData();
                ((CompanionUtilSigninData)result).setError(100);
            }
            break;
        case REQUEST_OPEN_REMOTE_OSK:
            if( null != data ) {
                result = (CompanionUtilRemoteOskData) data.getExtras().getSerializable("RemoteOskData");
            } else {
                result = new CompanionUtilRemoteOskData();
                ((CompanionUtilRemoteOskData)result).setError(100);
            }
            break;
        case REQUEST_CONNECT_AND_START_GAME:
            if( null != data ) {
                result = (CompanionUtilServerData) data.getExtras().getSerializable("ServerData");
            } else {
                // Without data, a server record with "unkown" fields and error 100 is returned, so
                // the caller still receives a CompanionUtilServerData.
                result = new CompanionUtilServerData("unkown", "unkown", "unkown", 100);
            }
            break;
        default:
			// In the default branch any result code above 100 is clamped to 100, so callers see at
			// most 100. A bind failure is reported as 2 and success as -1, and both pass through
			// unchanged.
			if( resultCode > 100 ) {
				result = 100; 
			} else {
				result = resultCode;
			}
            break;
        }
        return result;
    }
}
