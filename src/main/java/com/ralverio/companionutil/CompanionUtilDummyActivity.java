/*
 * Acts as an invisible entry activity that dispatches on the "request_code" extra of its launching
 * intent. Sign-in requests are handed to a sign-in activity that answers the caller directly.
 * Disconnect and bind/unbind requests echo "result_code" back after a short delay.
 * Connect-and-start-game binds the session service, then chains child activities (sign-in,
 * discovery, connecting) through startActivityForResult, with onActivityResult choosing the next
 * step and building up mServerData until setResultAndFinish returns it. mSessionServiceIf is the
 * shared "bound and ready" signal: it is set in onServiceConnected and cleared on disconnect or
 * destroy, and results that arrive while it is null are buffered in mActivityResult and replayed
 * once the service connects.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilDummyActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();
	
	/**
	 * Private request codes passed to startActivityForResult for the child activities;
	 * onActivityResult switches on these values, so each must stay unique.
	 */
	private static final int COMMAND_SIGNIN = 1;
	private static final int COMMAND_DISCOVERY = 2;
	private static final int COMMAND_CONNECT = 3;
	private static final int COMMAND_START_GAME = 4;
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected/onDestroy;
	 * onActivityResult uses it to decide whether to handle a result now or store it.
	 */
	private ICompanionUtilSessionService mSessionServiceIf = null;
	/**
	 * Holds the return value of bindService, so onDestroy unbinds only when a bind was actually
	 * accepted.
	 */
	private boolean mIsBound = false;
	/**
	 * Built up across steps: replaced by discovery or session-alive data, and created empty where
	 * needed so error fields can always be set before it is returned.
	 */
	private CompanionUtilServerData mServerData = null;
	/**
	 * Set only by finishDelayed; while it is false, dispatchKeyEvent swallows the back key.
	 */
	private boolean mOnFinishDelayed = false;
	/**
	 * At most one pending result; a newer result overwrites an older one that has not been
	 * replayed yet.
	 */
	ActivityResult mActivityResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CompanionUtilLogUtil.d(TAG, "onCreate start");

		if (savedInstanceState != null) {
			
			// Recreated by the system: nothing to resume, just close
			finish();
			
		} else {

			int requestCode = getIntent().getIntExtra("request_code", 0);
			int resultCode = getIntent().getIntExtra("result_code", 0);
					
			switch (requestCode) {
				case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
					// Connecting to the console needs Wi-Fi
					if (!isWifiConnected()) {
						showConnectAndStartGameNetworkErrorDialog();
					} else {
						Intent sessionServiceIntent = new Intent(this, CompanionUtilSessionService.class);
						// The flow continues asynchronously in mConnection.onServiceConnected; if
						// Wi-Fi is down, the error dialog is shown instead and the service is
						// never bound.
						mIsBound = bindService(sessionServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
					}
					break;
				case CompanionUtilManager.REQUEST_DISCONNECT:
				case CompanionUtilManager.REQUEST_BIND_SERVICE:
				case CompanionUtilManager.REQUEST_UNBIND_SERVICE:
					// The launching intent's result code is passed through unchanged (0 if
					// absent); the 500 ms delay also opens the window in which back is allowed.
					setResult(resultCode);
					finishDelayed(500);
					break;
				case CompanionUtilManager.REQUEST_SIGNIN:
				case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
					if (!isNetworkConnected(this)) {
						showSigninNetworkErrorDialog();
					} else {
						Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
						// FORWARD_RESULT sends the sign-in activity's result to this activity's
						// caller, which is why this activity can finish immediately.
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						intent.putExtra("request_code", requestCode);
						startActivity(intent);
						finish();
					}
					break;
				case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
					if (!isNetworkConnected(this)) {
						showSigninNetworkErrorDialog();
					} else {
						Intent intent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						intent.putExtra("request_code", requestCode);
						// The "type" extra is copied through, defaulting to 0 when absent.
						intent.putExtra("type", getIntent().getIntExtra("type", 0));
						startActivity(intent);
						finish();
					}
					break;
			}
			
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down event is checked; key-up events and all other keys reach super
		// unchanged.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {	// back is ignored until a delayed finish is pending
			if (mOnFinishDelayed) {
				return super.dispatchKeyEvent(event);
			} else {
				CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		CompanionUtilLogUtil.d(TAG, "onResume()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		CompanionUtilLogUtil.d(TAG, "onDestroy()");
        // The callback is removed before unbinding; the binding is released even when the bind
        // never completed or the service already disconnected.
        if (mSessionServiceIf != null) {
	     	mSessionServiceIf.unregisterCallback(this);
	        mSessionServiceIf = null;
        }
        if (mIsBound) {
	        unbindService(mConnection);
	        mIsBound = false;
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");
		
		if (mSessionServiceIf == null) {
			// Service not bound yet: keep the result until onServiceConnected
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
		} else {
			// Cleared so that a replayed result is not handled a second time.
			mActivityResult = null;
			
			switch (requestCode) {
			case COMMAND_SIGNIN:
				if (resultCode == RESULT_OK) {
					// Successful sign-in continues exactly as the stored-token path in
					// onServiceConnected does.
					doConnectAndStartGame();
				} else {
					// The sign-in child's SigninData error is preferred; otherwise the raw result
					// code becomes the error. For example, a plain RESULT_CANCELED (0) with no
					// data gives error 0 and detail 0.
					mServerData = new CompanionUtilServerData("", "", "", 0);
					CompanionUtilSigninData signinData = null;
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							signinData = (CompanionUtilSigninData)bundle.getSerializable("SigninData");
						}
					}
					if (signinData != null) {
						mServerData.setError(signinData.getError());
						mServerData.setDetailError(signinData.getDetailError());
					} else {
						mServerData.setError(resultCode);
						mServerData.setDetailError(0);
					}
					setResultAndFinish();
				}
				break;
			case COMMAND_DISCOVERY:
				// isDiscoverySuccess replaces mServerData as a side effect on both outcomes, so
				// the failure branch below still returns that value.
				if (isDiscoverySuccess(data)) {
					ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
					dataMap.put("ServerData", mServerData);
					// The chosen server is handed to the service under the key "ServerData" before
					// the connecting activity starts.
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, dataMap);
					
					Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// start_mode 0 is used after discovery; doConnectAndStartGame uses 1 when a
					// session is already alive.
					intent.putExtra("start_mode", 0);
					startActivityForResult(intent, COMMAND_CONNECT);
				} else {
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
					setResultAndFinish();
				}
				break;
			case COMMAND_CONNECT:
				// Creates a placeholder when no server data exists yet, because every branch below
				// calls setters on it.
				if (mServerData == null) {
					mServerData = new CompanionUtilServerData("", "", "", 0);
				}
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							String runningAppName = bundle.getString("runningAppName", null);
							mServerData.setRunningAppName(runningAppName);
							String npTitleId = bundle.getString("connectableGameNpTitleId", null);
							mServerData.setConnectableGameNpTitleId(npTitleId);
						}
					}
					// Error -1 is the success marker, the same value isDiscoverySuccess accepts as
					// a found server.
					mServerData.setError(-1);
					mServerData.setDetailError(0);
					setResultAndFinish();
				} else if (resultCode == 3) {
					CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
					mServerData.setError(3);
					// For result 3 the detail is read from the child's "errorDetail" extra.
					mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
					setResultAndFinish();
				} else if (resultCode == 101) {
					// Retry: search for the console again
					mServerData.setError(0);
					mServerData.setDetailError(0);
					CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
					// The relaunch reuses COMMAND_DISCOVERY, so its result re-enters the discovery
					// case above and the loop can repeat.
					Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, COMMAND_DISCOVERY);
				} else {
					// Any other result code is reported as error 0 with detail 0.
					mServerData.setError(0);
					mServerData.setDetailError(0);
					setResultAndFinish();
				}
				break;
				
			// Handles result codes the same way as the connect case but as a separate copy, so a
			// change to one case has to be repeated in the other.
			case COMMAND_START_GAME:
				if (mServerData == null) {
					mServerData = new CompanionUtilServerData("", "", "", 0);
				}
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							
							String runningAppName = bundle.getString("runningAppName", null);
							mServerData.setRunningAppName(runningAppName);
							String npTitleId = bundle.getString("connectableGameNpTitleId", null);
							mServerData.setConnectableGameNpTitleId(npTitleId);
							
						}
					}
					mServerData.setError(-1);
					mServerData.setDetailError(0);
					setResultAndFinish();
				} else if (resultCode == 3) {
					CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
					mServerData.setError(3);
					mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
					setResultAndFinish();
				} else if (resultCode == 101) {
					// Retry: search for the console again
					mServerData.setError(0);
					mServerData.setDetailError(0);
					CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
					Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, COMMAND_DISCOVERY);
				} else {
					mServerData.setError(0);
					mServerData.setDetailError(0);
					setResultAndFinish();
				}
				break;
			default:
				// Unknown request codes are only logged; the activity neither sets a result nor
				// finishes.
				CompanionUtilLogUtil.e(TAG, "onActivityResult default");
			}
		}
	}

	/**
	 * Returns mServerData to the caller and finishes.
	 */
	private void setResultAndFinish() {
		Intent intent = new Intent();
		intent.putExtra("ServerData", mServerData);
		setResult(RESULT_OK, intent);
		CompanionUtilLogUtil.d(TAG, "setResult ServerData[" + mServerData.getName() + "]");
		finish();
	}

	/**
	 * Returns a network error result to the caller and finishes.
	 * 
	 * @param connectAndStartGame true to return ServerData, false to return SigninData
	 */
	private void setNoNetworkResultAndFinish(boolean connectAndStartGame) {
    	
		// Unlike setResultAndFinish, this uses result code 3 and a fresh data object; the flag
		// picks both the object type and the extra key ("ServerData" or "SigninData").
		if (connectAndStartGame) {
			Intent intent = new Intent();
			CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
			serverData.setError(3);
			serverData.setDetailError(-2131228671);
	    	intent.putExtra("ServerData", serverData);
	    	setResult(3, intent);
	    	finish();
		} else {
			Intent intent = new Intent();
	    	CompanionUtilSigninData signinData = new CompanionUtilSigninData();
	    	signinData.setError(3);
	    	signinData.setDetailError(-2131228671);
	    	intent.putExtra("SigninData", signinData);
	    	setResult(3, intent);
	    	finish();
		}
		
    }

	/**
	 * Matches on Build.PRODUCT only; isWifiConnected uses this so that emulator runs pass the
	 * Wi-Fi check.
	 */
	static boolean isEmulator() {
		return Build.PRODUCT.contains("google_sdk") ||
          Build.PRODUCT.startsWith("sdk");
	}
	
	/**
	 * Reads the discovery result into mServerData.
	 * 
	 * @param data result intent of the discovery activity
	 * @return true if a console was found and the service is bound
	 */
    private boolean isDiscoverySuccess(Intent data) {
	    
		// Any exception, such as null data or missing extras, is caught and leaves an empty server
		// with error 0, so the caller always gets a non-null mServerData.
		boolean discoverySuccess = false;
		try {
			mServerData = (CompanionUtilServerData) data.getExtras().getSerializable("ServerData");
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getPort());				

			// Both conditions are required. For example, a found server with error -1 but an
			// unbound service returns false while mServerData still holds that server.
			if ((mServerData.getError() == -1) && (mSessionServiceIf != null)) {
				discoverySuccess = true;
			}
		} catch (Exception e) {
			mServerData = new CompanionUtilServerData("", "", "", 0);
			mServerData.setError(0);
			mServerData.setDetailError(0);
		}
	    
	    return discoverySuccess;
    }
    
    /**
     * Starts the game if already connected, otherwise starts discovery.
     */
    private void doConnectAndStartGame() {
		// Requires a bound service; both callers reach this point only when mSessionServiceIf is
		// non-null. A non-empty reply means a session already exists: its server data is used and
		// the game start goes through COMMAND_START_GAME; an empty reply goes to discovery
		// instead.
		CompanionUtilStringArray result = new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null));
		if (!result.isEmpty()) {
			mServerData = result.getServerData();

			CompanionUtilLogUtil.v(TAG, "Already Connect");
			CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
			CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
			CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());
			
			Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
		    intent.putExtra("start_mode", 1);
			startActivityForResult(intent, COMMAND_START_GAME);
		} else {
			CompanionUtilLogUtil.d(TAG, "startActivity(Discovery)");
			Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
			startActivityForResult(intent, COMMAND_DISCOVERY);
		}

    }
    
	@Override
	public void onResultReady(int command, Object result) {
		CompanionUtilLogUtil.d(TAG, "onResultReady recv[" + command + "]");
		
	}
	
    /**
     * @param context
     * @return true if any network is connected
     */
	public static boolean isNetworkConnected(Context context) {
		// Accepts any network type, which is enough for sign-in; the connect path uses the
		// stricter isWifiConnected.
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = mgr.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
	}

	/**
	 * @return true if Wi-Fi is connected or running on an emulator
	 */
	private boolean isWifiConnected() {
    	ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network = mgr.getActiveNetworkInfo();
    	// A connected mobile-only network returns false here unless running on an emulator.
    	return ((network != null && network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected()) || isEmulator());
	}
    
	/**
	 * Shows the network error dialog for sign-in requests.
	 */
	private void showSigninNetworkErrorDialog() {
		String errString = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
		
		CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
		alertDialog.setMessage(errString);
		alertDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing OK and cancelling the dialog produce the same network-error result.
				setNoNetworkResultAndFinish(false);
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setNoNetworkResultAndFinish(false);
			}
		});
		// Skips showing the dialog when the activity is already finishing, since its window may be
		// going away.
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Shows the network error dialog for connect-and-start-game requests.
	 */
	private void showConnectAndStartGameNetworkErrorDialog() {
		// Same dialog as the sign-in variant, but it returns ServerData instead of SigninData.
		final String errString = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
		
		final CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
		alertDialog.setMessage(errString);
		alertDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoNetworkResultAndFinish(true);
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setNoNetworkResultAndFinish(true);
			}
		});
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Finishes the activity without animation after a delay.
	 * 
	 * @param delayMillis delay in milliseconds
	 */
	private void finishDelayed(long delayMillis) {
		// Set before posting so that back presses during the delay are let through.
		mOnFinishDelayed = true;
		// The Handler is created on the calling thread, which is the main thread when called from
		// onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CompanionUtilLogUtil.d(TAG, "finish call");
				// Guards against a second finish if back was pressed during the delay.
				if (!isFinishing()) {
					finish();
					// Called after finish so that the exit animation is suppressed.
					overridePendingTransition(0, 0);
				}
			}
		}, delayMillis);
	}
	
	/**
	 * Activity result kept until the session service is bound.
	 */
	private class ActivityResult {
		int requestCode;
		int resultCode;
		Intent data;
		
		ActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected()");
			
			// If getService returns null, the failure is only logged and the activity stays open
			// without a result.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) binder).getService();
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				// Registered before any replay, so callbacks can arrive while the stored result is
				// handled.
				mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);
				
				if (mActivityResult != null) {
					// Handle the result that arrived before binding
					onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
				} else {
					// With a stored token the flow skips sign-in. Without one, it needs a network
					// to launch sign-in (result via COMMAND_SIGNIN); otherwise the connect error
					// dialog is shown.
					CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
					if (store.hasAccessToken()) {
						doConnectAndStartGame();
					} else {
						if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
							Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilSigninActivity.class);
							startActivityForResult(intent, COMMAND_SIGNIN);
						} else {
							showConnectAndStartGameNetworkErrorDialog();
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Drops the interface so later results are stored instead of sent; onDestroy still
			// unbinds.
			if (mSessionServiceIf != null) {
			    mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
			    mSessionServiceIf = null;
			}
		}
	};
}
