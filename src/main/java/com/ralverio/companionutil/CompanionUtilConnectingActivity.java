/*
 * Shows a connecting screen with a spinning progress image while a bound session service logs in
 * to a chosen server and then asks it to boot a game, and returns the outcome to the caller
 * through setResult. onCreate binds the service. onServiceConnected registers this activity as the
 * callback, fetches the server data and title id list, and starts either login or startGame.
 * Service callbacks arrive in onResultReady and are posted to MyHandler, which runs loginHandler
 * or startGameHandler; delayed messages on the same handler act as timeouts. mState decides which
 * replies are acted on, and finishResult moves it to STATE_START_TERMINATE so that later messages
 * and repeated finish calls are ignored.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered with the session service as its result callback once the binding connects, and
 * unregistered in onDestroy or on disconnect.
 */
public class CompanionUtilConnectingActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {

	private static final String TAG = CompanionUtilConnectingActivity.class.getSimpleName();
	
	/**
	 * mState is an int field, so it starts at 0, which equals STATE_LOGIN. A finishResult call
	 * made before login() runs is therefore treated as a login-stage exit.
	 */
	private static final int STATE_LOGIN				= 0;
	private static final int STATE_LOGIN_PIN_PASS		= 1;
	private static final int STATE_START_GAME			= 2;
	private static final int STATE_START_GAME_DONE		= 3;
	private static final int STATE_START_TERMINATE		= -1;
	
	/**
	 * Values of Message.what handled in MyHandler.handleMessage. RESULT and CHANGE_STATUS messages
	 * carry service callbacks, and the TIMER messages are delayed posts used as an animation tick
	 * or as timeouts.
	 */
	private static final int MSG_RESULT_LOGIN			= 1;
	private static final int MSG_RESULT_BOOT			= 2;
	private static final int MSG_DISPLAY_TIMER			= 3;
	private static final int MSG_PROGRESS_TIMER			= 4;
	private static final int MSG_GAME_BOOT_TIMER		= 5;
	private static final int MSG_LOGIN_TIMER			= 6;
	private static final int MSG_LOGIN_WAKEUP_TIMER		= 7;
	private static final int MSG_CHANGE_STATUS			= 8;
	
	/**
	 * Request codes passed to startActivityForResult in loginHandler, and matched again in
	 * onActivityResult.
	 */
	private static final int COMMAND_PINCODE			= 0;
	private static final int COMMAND_PASSCODE			= 1;
	
	/**
	 * All values are in milliseconds. A 40 ms tick with 12 degrees per tick gives 30 ticks per
	 * full turn, which is one turn every 1.2 s. The timeouts work out to 10 minutes for booting, 1
	 * minute for login and 3 minutes for wake-up login.
	 */
	private static final int DISPLAY_TIME				= 2000;
	private static final int PROGRESS_TIMER				= 40;
	private static final int GAME_BOOT_TIMEOUT			= (10 * 60 * 1000);
	private static final int LOGIN_TIMEOUT              = (1 * 60 * 1000);
	private static final int WAKEUP_LOGIN_TIMEOUT       = (3 * 60 * 1000);
	
	private static final int PROGRESS_ROTATE_DEGREE		= 12;
	
	/**
	 * Created when the activity is constructed, so it runs on the thread that constructs the
	 * activity. The same handler carries both the service results and every timer, so they are
	 * processed one at a time and in order.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private float mDegree = 0.0f;
	
	private int mState;
	/**
	 * Set by showLoginFailDialog or showGameBootFailDialog, and read later by those dialogs'
	 * listeners when they finish the activity.
	 */
	private int mErrorDetail;
	
	static final int MODE_LOGIN			= 0;
	static final int MODE_START_GAME		= 1;
	
	static final String KEY_START_MODE = "start_mode";
	static final String KEY_ERROR_DETAIL = "errorDetail";
	static final String KEY_RUNNING_APP_NAME = "runningAppName";
	static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";
	
	private int mMode;
	private CompanionUtilServerData mServerData = null;
	
	/**
	 * A value of -1 means no status text. The status text id and the name text are kept in fields
	 * so updateView can restore them after the layout is inflated again.
	 */
	private int mConnectingStatusTextId = -1;
	private String mConnectingNameText = "";
	
	private ICompanionUtilSessionService	mSessionServiceIf;
	private boolean mIsBound = false;
	/**
	 * A value of 0 means no obstruction dialog is pending. The id comes from the last BootResult2,
	 * is sent back in the next boot request, and is cancelled only when nonzero.
	 */
	private int mObstructionDialogId = 0;
	private String mObstructionTitleName = null;
	private String mObstructionTitleName2 = null;
	private String mBootTitleId = null;
	private String mBootTitleName = null;
	/**
	 * Title ids obtained from the service. They are sent with each boot request and searched by
	 * searchConnectableGameNpTitleId.
	 */
	private ArrayList<String> mTitleIdList = null;
	private int  mObstructionType = 0;
	
	private Button	mButtonCancel;
	
	/**
	 * Each dialog field is null when that dialog is not in use. The show methods create a dialog
	 * only while its field is null, which keeps at most one dialog of each kind.
	 */
	private CompanionUtilAlertDialog mLoginFailDialog;
	private CompanionUtilAlertDialog mGameBootFailDialog;
	private CompanionUtilAlertGameConfirmDialog mGameBootConfirmDialog;
	
	/**
	 * 
	 * コンストラクタ 
	 *
	 */
	public CompanionUtilConnectingActivity()
	{
		super();
	}
	/**
	 * 
	 * ライフサイクル　onCreate()関数 
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mMode = intent.getIntExtra(KEY_START_MODE, MODE_LOGIN);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	     /*セッションサービスに接続*/
		intent = new Intent(this, CompanionUtilSessionService.class);
		// The bind result is kept so onDestroy unbinds only when binding succeeded. updateView
		// runs right afterwards, and the connection callback comes later, so the views exist by
		// the time onServiceConnected writes to them.
		mIsBound = bindService(intent, mConnection, BIND_AUTO_CREATE);

		updateView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
		updateView();
	}
	
	private void updateView() {
		
		// Inflates the layout again on every call, including configuration changes, so the new
		// button needs its listener again and the status and name texts are restored from fields.
		setContentView(R_layout("com_ralverio_companionutil_layout_activity_connecting"));

		
		mButtonCancel = (Button)findViewById(R_id("com_ralverio_companionutil_id_connecting_cancel_button"));
		mButtonCancel.setOnClickListener(new OnButtonCancelClick());


		TextView statusTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		statusTextView.setText(mConnectingStatusTextId != -1 ? getResources().getString(mConnectingStatusTextId) : "");
		
		TextView nameText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		nameText.setText(mConnectingNameText);
		
	}
	
	/**
	 * 
	 * バックキードのキュリック関数 
	 *
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = false;
		
		// Only ACTION_DOWN of the back key is consumed and cancels the activity. Every other
		// event, including the matching ACTION_UP, goes to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finishResult(RESULT_CANCELED);
				ret = true;
				break;
			default:
				break;
			}
		}

		if (ret == false) {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
		
	}

	/**
	 * 
	 * ライフサイクル　onPause()関数
	 *
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops the animation loop while paused. onResume starts it again with a single delayed
		// tick, and rotateProgressImage keeps it going from there.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/**
	 * 
	 * ライフサイクル　onResume()関数
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}
	
	/**
	 * 
	 * ライフサイクル　onDestroy()関数
	 *
	 */

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops discovery and unregisters the callback before unbinding, so the service no longer
		// calls back into a destroyed activity.
		if (mSessionServiceIf != null) {
			
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			mSessionServiceIf.unregisterCallback(this);
			
			mSessionServiceIf = null;
			
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		// Removes every pending timer so that no timeout or animation tick fires after
		// destruction. Any dialog still open is then dismissed.
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);
		dismissLoginFailDialog();
		dismissGameBootFailDialog();
		dismissGameBootConfirmDialog();
	}

	/**
	 * 
	 * サービスに接続
	 *
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
			
			if (mSessionServiceIf == null) {
				
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				
			} else {
				
				mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);
				
				// An empty result means the service has no server data. In that case the activity
				// finishes at once with result code 3, the same code the failure dialogs use.
				CompanionUtilStringArray result = new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null));
				
				if (result.isEmpty() == false) {
					
					mServerData = result.getServerData();
		     		CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
		     		CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getName());
		     		CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getIpAddress());
		     		CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
		     		CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

		     		CompanionUtilStringArray titleResult = new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null));
		     		mTitleIdList = titleResult.get();

	     			// If onActivityResult ran while the service was still unbound, its arguments
	     			// were stored in mActivityResult. They are replayed here instead of starting a
	     			// new login.
	     			if (mActivityResult != null) {
		     			onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
		     		} else {
		     			
		     			// The login timer is armed before login() is called. When it fires while
		     			// mState is still STATE_LOGIN, it ends the login with code 2051. Status 2
		     			// gets the 3-minute window, and any other status gets 1 minute.
		     			if (mMode == MODE_LOGIN) {
		     				
		     			     // the console is resting, so allow longer for it to wake up
		     			     if (mServerData.getStatus() == 2) {
		     			    	 mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT);
		                     } else {
		                         mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
		                     }
		     				login();
		     			} else {
		     				// MODE_START_GAME skips login and sends the boot request straight
		     				// away.
		     				startGame();
		     			}
		     			
		     		}
					
				} else {
					
					CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
					finishResult(3, -2131228415);
					
				}
				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Only the interface reference is cleared. mIsBound stays true, so onDestroy still
			// calls unbindService.
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
				mSessionServiceIf = null;
			}
		}
	};
	
	/**
	 * 
	 * onActivityResult()関数
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode["+requestCode+"],resultCode["+resultCode+"]");
		// Until the service is connected, the result is stored for replay by onServiceConnected.
		// Once it is handled, mActivityResult is cleared so it is not replayed again.
		if (mSessionServiceIf == null) {
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
		} else {
			mActivityResult = null;
			switch (requestCode) {
			case COMMAND_PINCODE:
			case COMMAND_PASSCODE:
				// mState goes back to STATE_LOGIN before either branch. As a result, a failed PIN
				// or pass code entry makes finishResult clear the connected device and force-close
				// the session, while success moves on to the boot request.
				mState = CompanionUtilConnectingActivity.STATE_LOGIN;
				if (resultCode == RESULT_OK) {
					startGame();
				} else {
					// Reads the error detail that the PIN or pass code activity put into its
					// result extras under KEY_ERROR_DETAIL.
					finishResult(resultCode, data.getExtras().getInt(KEY_ERROR_DETAIL));
				}
				break;
			default:
				CompanionUtilLogUtil.e(TAG, "onActivityResult default");
				break;
			}
		}
	}
	
	/**
	 * 
	 * rotateProgressImage() function
	 *
	 */
	private void rotateProgressImage() {
		
		// The bitmap is decoded again on each tick. The matrix rotates it about its own center and
		// then stretches it to the view size. For example, a 100x100 bitmap in a 200x150 view
		// rotates about (50,50) and then scales by 2.0 horizontally and 1.5 vertically. A view
		// that has not been laid out yet has width 0, so it scales to 0 until a later tick.
		ImageView imageView = (ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
		
		Bitmap sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R_drawable("com_ralverio_companionutil_drawable_phone_loading"));
		
		int sourceWidth = sourceBitmap.getWidth();
		int sourceHeight = sourceBitmap.getHeight();

		float imageViewWidth = imageView.getWidth();
		float imageViewHeight = imageView.getHeight();

		Matrix matrix = new Matrix();
		matrix.postRotate(mDegree, (sourceWidth / 2), (sourceHeight / 2));
		matrix.postScale((imageViewWidth / sourceWidth), (imageViewHeight / sourceHeight));

		// mDegree is never wrapped. It simply grows by 12 on each tick, and the matrix accepts any
		// angle.
		mDegree += PROGRESS_ROTATE_DEGREE; 

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(matrix);

		// Posts the next tick, which makes this method a self-repeating 40 ms loop that only
		// onPause or onDestroy stops.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		
	}

	/**
	 * 
	 * setStatus() function
	 *
	 */
	private void setStatus() {
		
		// Status 1 and status 2 each map to their own string resource. Any other status leaves the
		// id at -1 and shows empty text. Called from login() and from MSG_CHANGE_STATUS when the
		// server reports a change.
		mConnectingStatusTextId = -1;

		
		if (mServerData.getStatus() == 1) {
			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_running");
		} else if (mServerData.getStatus() == 2) {
			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_rest");
		}
		TextView statusTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		statusTextView.setText(mConnectingStatusTextId != -1 ? getResources().getString(mConnectingStatusTextId) : "");
	}

	/**
	 * 
	 * サービスにログイン
	 *
	 */
	private void login() {

		// Clearing the field lets showLoginFailDialog create a fresh dialog for this attempt.
		mLoginFailDialog = null;
		
		// Registers the application context and empties the stored PIN and pass codes before each
		// login.
		setApplicationInfo();

		TextView nameTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		nameTextView.setText(mConnectingNameText);
		
		setStatus();
		TextView progressTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		progressTextView.setText(getResources().getString(R_string("com_ralverio_companionutil_msg_comp_connecting")));

		// ConcurrentHashMap rejects null values, so this needs mServerData to be set.
		// onServiceConnected guarantees that before it calls login().
		ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
		dataMap.put("ServerData", mServerData);
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN,dataMap);

		// login() runs on the handler's thread, and results come in only as handler messages, so
		// any login result is handled after this state is set.
		mState = STATE_LOGIN;
		
	}
	
	/**
	 * 
	 * loginHandler() function
	 *
	 */
	private void loginHandler(Object dataObject) {
		
		// Only acts in STATE_LOGIN. Results that arrive during PIN or pass code entry, or after
		// termination, are dropped. Both login timers are removed first, so no timeout can fire
		// while the user types a code or while a dialog is showing.
		if (mState == STATE_LOGIN) {
			
			CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult)dataObject;
			int result = packetLoginResult.getResult();
			mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);    

			switch (result) {
			
			case 0:
			{
				CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
				//認証OKの場合は接続デバイスをプリファレンスに登録

				CompanionUtilStringArray stringArray = new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_GAME_STATUS, null));
				// If the first value of the game status is 1, the activity finishes with RESULT_OK
				// without sending a boot request. Any other value goes on to startGame.
				if (stringArray.getInt(0) == 1) finishResult(RESULT_OK);
				else startGame();
			}
				break;
				
			case 20:
			{
				Intent intent = new Intent(this, CompanionUtilPinCodeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, COMMAND_PINCODE);
				// STATE_LOGIN_PIN_PASS blocks further login results until onActivityResult sets
				// the state back to STATE_LOGIN.
				mState = STATE_LOGIN_PIN_PASS;
				break;
			}
			case 22:
			{
				Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, COMMAND_PASSCODE);
				mState = STATE_LOGIN_PIN_PASS;
                break;
			}			
			default:
				// Every other code goes to the failure dialog, including the 2050 and 2051 results
				// made up by the login timers.
				showLoginFailDialog(result);
				break;
			}
		}
	}
	
	/**
	 * 
	 * startGame() function
	 *
	 */
	private void startGame() {

		// Called after login, from onActivityResult, from onServiceConnected in MODE_START_GAME,
		// and again from the confirm dialog's positive button. Each call re-arms the display timer
		// and the boot timer.
		TextView nameTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		nameTextView.setText(mConnectingNameText);
		
		TextView statusTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_connected");
		statusTextView.setText(getResources().getString(mConnectingStatusTextId));
		
		TextView progressTextView = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		progressTextView.setText(getResources().getString(R_string("com_ralverio_companionutil_msg_comp_app_starting")));
		
		mHandler.removeMessages(MSG_DISPLAY_TIMER);
		mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		// Makes success wait at least DISPLAY_TIME after each boot request. A result that arrives
		// at 0.5 s finishes the activity when the 2 s timer fires. A result at 5 s finishes at
		// once in startGameHandler.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER), DISPLAY_TIME);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER), GAME_BOOT_TIMEOUT);
		
		try {
		    // mObstructionDialogId is 0 on the first request. On a retry from the confirm dialog,
		    // it holds the id from the last BootResult2. Any exception thrown while building or
		    // sending the request is treated the same as a returned 3.
		    CompanionUtilPacketBootRequest2 packetBootRequest2 = new CompanionUtilPacketBootRequest2(mObstructionDialogId, 0, mTitleIdList);

		    CompanionUtilStringArray result = new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, packetBootRequest2));

		    CompanionUtilLogUtil.i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2["+result.getInt(0)+"]");

		    if (result.getInt(0) == 3) {
		    	CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
		    	showGameBootFailDialog(-2131228415);
		    } else {
		    	// The state moves to STATE_START_GAME only when the request was accepted, and then
		    	// the code waits for a boot callback or for the 10-minute timer.
		    	mState = STATE_START_GAME;
		    }
		} catch (Exception e) {
		    CompanionUtilLogUtil.e(TAG, "Exception:" + e.getClass());
		    CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
		    showGameBootFailDialog(-2131228415);
		}
	}
	
    private void cancelGameBoot() {
        if(mObstructionDialogId != 0) {
            // Sends a cancel only when the last BootResult2 carried a nonzero dialog id.
            CompanionUtilPacketBootDialogCancel2 packetBootDialogCancel = new CompanionUtilPacketBootDialogCancel2(mObstructionDialogId);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, packetBootDialogCancel);
        }
    }
	
	/**
	 * 
	 * startGameHandler() function
	 *
	 */
	private void startGameHandler(Object dataObject) {
		
		// Only acts in STATE_START_GAME. A BootResult2 fills in the obstruction and boot title
		// fields. The other packet type resets those fields to their empty values so data from an
		// earlier result is not reused.
		if (mState == STATE_START_GAME) {
			int result;
			if (dataObject instanceof CompanionUtilPacketBootResult2) {
				CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");

				CompanionUtilPacketBootResult2 packetBootResult2 = (CompanionUtilPacketBootResult2)dataObject;
				result = packetBootResult2.getResult();
				mObstructionTitleName = packetBootResult2.getObstructionTitleName();
				mObstructionTitleName2 = packetBootResult2.getObstructionTitleName2();
				
				mObstructionType = packetBootResult2.getObstructionType();
				mObstructionDialogId = packetBootResult2.getObstructionDialogId();
				mBootTitleId = packetBootResult2.getBootTitleId();
				mBootTitleName = packetBootResult2.getBootTitleName();
			} else {
				CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
				CompanionUtilPacketBootResult packetBootResult = (CompanionUtilPacketBootResult)dataObject;
				result = packetBootResult.getResult();
				mObstructionTitleName = null;
				mObstructionTitleName2 = null;
				mObstructionType = 0;
                mObstructionDialogId = 0;
                mBootTitleId = null;
                mBootTitleName = null;
			}
			
			switch (result) {
			case 0:
			case 10: {
                mState = STATE_START_GAME_DONE;
                
                // If the display timer has already fired, the activity finishes now. Otherwise the
                // MSG_DISPLAY_TIMER handler finishes it once it sees STATE_START_GAME_DONE.
                if (mHandler.hasMessages(MSG_DISPLAY_TIMER) == false)
                    finishResult(RESULT_OK);
                
			}
				break;
            case 31: {
                // Code 31 leaves mState at STATE_START_GAME, so the confirm dialog's retry can
                // send another request and accept its result.
                showGameBootConfirmDialog();
            }
                break;
			default:
				showGameBootFailDialog(result);
				break;
			}
		}
	}
	
	/**
	 * The error text is computed on every call, but the dialog is built only when none exists, so
	 * mErrorDetail keeps the first failure's code. The OK button and cancelling both finish the
	 * activity with result code 3 and that detail.
	 */
	private void showLoginFailDialog(int result) {
		
		String errString = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

		if (mLoginFailDialog == null) {

			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			mLoginFailDialog = new CompanionUtilAlertDialog(this);
			mLoginFailDialog.setMessage(errString);
			mLoginFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					dismissLoginFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissLoginFailDialog();
					finishResult(3, mErrorDetail);
					
				}
			});

			// The dialog is not shown while the activity is finishing, but it stays referenced, so
			// onDestroy still calls dismiss on it.
			if (this.isFinishing() == false) {

				mLoginFailDialog.show();

			}
		}

	}

	/**
	 * Clearing the field lets the matching show method build a new dialog, and stops onDestroy
	 * from dismissing the same one twice.
	 */
	private void dismissLoginFailDialog() {
		if (mLoginFailDialog != null) {
			mLoginFailDialog.dismiss();
			mLoginFailDialog = null;
		}
	}
	
	private void showGameBootFailDialog(int result) {

		final String errString = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, result);

		if (mGameBootFailDialog == null) {

			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			// Cancels the pending timeouts so that none of them makes up a second result while the
			// dialog is open.
			mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_DISPLAY_TIMER);

			mGameBootFailDialog = new CompanionUtilAlertDialog(this);
			mGameBootFailDialog.setMessage(errString);
			mGameBootFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					dismissGameBootFailDialog();
					finishResult(3, mErrorDetail);
				}
			});
			mGameBootFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissGameBootFailDialog();
					finishResult(3, mErrorDetail);
				}
			});

			if (this.isFinishing() == false) {

				mGameBootFailDialog.show();

			}

		}
	}

	private void dismissGameBootFailDialog() {
		if (mGameBootFailDialog != null) {
			mGameBootFailDialog.dismiss();
			mGameBootFailDialog = null;
		}
	}
	
	private void showGameBootConfirmDialog() {

		if (mGameBootConfirmDialog == null) {

			mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			mHandler.removeMessages(MSG_DISPLAY_TIMER);
			
			mGameBootConfirmDialog = new CompanionUtilAlertGameConfirmDialog(this);
			String obstructionMessage;
			// Obstruction types 3 and 2 each have a fixed message. Any other type picks the plural
			// message only when both obstruction title names are present.
			switch (mObstructionType) {
			case 3: {
			    obstructionMessage = getString(R_string("com_ralverio_companionutil_msg_suspend_application_conf"));
			}
			    break;
			case 2: {
			    obstructionMessage = getString(R_string("com_ralverio_companionutil_msg_app_close_and_start_again"));
			}
			    break;
			default: {
			    if (mObstructionTitleName != null && mObstructionTitleName2 != null) {
	                obstructionMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application_plural"));
	            } else {
	                obstructionMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application"));
	            }
			}
			}
			
			mGameBootConfirmDialog.setMessage(obstructionMessage);
			
            if (mObstructionTitleName != null && mObstructionTitleName2 != null) {
                mGameBootConfirmDialog.setGameName(mObstructionTitleName, mObstructionTitleName2);
            } else {
                mGameBootConfirmDialog.setGameName(mObstructionTitleName);
            }

			// Retrying calls startGame again, which resends the boot request with the stored
			// obstruction dialog id and re-arms the display timer and the boot timer.
			mGameBootConfirmDialog.setPositiveButton(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissGameBootConfirmDialog();
					startGame();
				}
			});
			// Declining and cancelling both withdraw the pending boot dialog on the service and
			// then finish with RESULT_CANCELED.
			mGameBootConfirmDialog.setNegativeButton(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissGameBootConfirmDialog();
					cancelGameBoot();
					finishResult(RESULT_CANCELED);
				}
			});
			mGameBootConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissGameBootConfirmDialog();
					cancelGameBoot();
					finishResult(RESULT_CANCELED);
				}
			});

			if (this.isFinishing() == false) {

				mGameBootConfirmDialog.show();

			}

		}
	}

	private void dismissGameBootConfirmDialog() {
		if (mGameBootConfirmDialog != null) {
			mGameBootConfirmDialog.dismiss();
            mGameBootConfirmDialog.setPositiveButton(null);
            mGameBootConfirmDialog.setNegativeButton(null);
			mGameBootConfirmDialog = null;
		}
	}
	
	private void setApplicationInfo() {
		
		CompanionUtilManager.setApplicationInfo(getApplicationContext());

		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		account.setPinCode("");
		account.setPassCode("");
		
	}
	
	/**
	 * Compares the first 9 characters of the boot title id against the start of each list entry
	 * and returns the first match. For example, "ABCD12345_00" gives the prefix "ABCD12345", which
	 * matches "ABCD12345_01". Returns null when the list is null, the id is null, or the id is
	 * shorter than 9 characters.
	 */
	private String searchConnectableGameNpTitleId(String bootTitleId) {
	    if (mTitleIdList != null && bootTitleId != null && bootTitleId.length() >= 9) {
	        for (int i = 0; i < mTitleIdList.size(); i++) {
	            String id = mTitleIdList.get(i);
	            String bootId = bootTitleId.substring(0, 9);
	            if (id.startsWith(bootId)) {
	                return id;
	            }
	        }
	    }
	    return null;
	}
	
	private void finishResult(int resultCode) {
		
		finishResult(resultCode, 0);
		
	}
	
	private void finishResult(int resultCode, int errorDetail) {
		
		// The guard makes the activity finish only once, so a second call, such as a back key
		// press after a dialog button, does nothing.
		if (mState != STATE_START_TERMINATE) {
			
			// Only a non-OK exit from the login stage clears the connected device that
			// loginHandler records when login returns 0.
			if (mState == STATE_LOGIN && RESULT_OK != resultCode)
				CompanionUtilConnectedDevice.clear(this);
			
			// Forces the session closed when the activity leaves during login or with result code
			// 101, but only while the service is connected.
			if ((mState == STATE_LOGIN || resultCode == 101) && mSessionServiceIf != null)
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);	
			
			// Set before finish() so MyHandler drops any message that is still queued.
			mState = STATE_START_TERMINATE;
			CompanionUtilLogUtil.i(TAG, "finishResult");
			Intent data = new Intent();	
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			if (resultCode == RESULT_OK) {
			    // Both values can be null, for example when the activity finishes right after the
			    // game status check, before any BootResult2 has arrived.
			    bundle.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
			    bundle.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
			}
			data.putExtras(bundle);
			setResult(resultCode, data);
			
			finish();	
			
		}
		
	}
	
	/**
	 * 
	 * onResultReady() function
	 *
	 */
	@Override
	public void onResultReady(int cmd, Object result) {
		
		// Login and boot results are posted to the handler instead of being handled here, so they
		// run in order with the timers and see the same state.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");
		
		Message msg = mHandler.obtainMessage();
		switch (cmd) {
		case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN: {
			msg.what = MSG_RESULT_LOGIN;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED: {
			finishResult(RESULT_CANCELED);
		}
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_BOOT:
		case CompanionUtilSessionService.CALLBACK_RESULT_BOOT2: {
			msg.what = MSG_RESULT_BOOT;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
			break;
        case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER: {
            CompanionUtilServerData serverData = (CompanionUtilServerData)result;
            // Only updates for the server currently in use count. A status of 2 replaces the
            // pending login timer with the longer wake-up timer, and the wake-up timer itself acts
            // only in STATE_LOGIN.
            if (mServerData.getGuid().equals(serverData.getGuid())) {
                mServerData = serverData;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_STATUS));
                if (mServerData.getStatus() == 2) {
                    mHandler.removeMessages(MSG_LOGIN_TIMER);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER), WAKEUP_LOGIN_TIMEOUT);
                }
            }
        }
            break;
		default:
			break;
		}
		
	}
	
	/**
	 * Holds the activity through a WeakReference, so a pending delayed message, which can be up to
	 * 10 minutes away, does not keep the activity in memory. Messages are dropped once the
	 * activity has been collected or has started to terminate.
	 */
	static private class MyHandler extends Handler {
		
		private final WeakReference<CompanionUtilConnectingActivity> mActivity;

		public MyHandler(CompanionUtilConnectingActivity activity) {
			mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {

			// Skips logging the progress tick, which fires every 40 ms.
			if (msg.what != MSG_PROGRESS_TIMER) {
				CompanionUtilLogUtil.i(TAG, "what[" + msg.what +"]");
			}

			CompanionUtilConnectingActivity activity = mActivity.get();
			if (activity != null && activity.mState != STATE_START_TERMINATE) {
				switch (msg.what) {
				case MSG_RESULT_LOGIN:
					activity.loginHandler(msg.obj);
					break;
				case MSG_RESULT_BOOT:
					activity.startGameHandler(msg.obj);
					break;
				case MSG_DISPLAY_TIMER: {
					if (activity.mState == STATE_START_GAME_DONE) {
						activity.finishResult(RESULT_OK);
					}
				}
					break;
				case MSG_PROGRESS_TIMER: {
					activity.rotateProgressImage();
				}
					break;
				// When the boot times out in STATE_START_GAME, the service boot is reset and any
				// queued boot result is removed. Code 2050 is then fed in, and since it is not 0,
				// 10 or 31, it reaches the failure dialog.
				case MSG_GAME_BOOT_TIMER: {
					if (activity.mState == STATE_START_GAME) {
						activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);
						activity.mHandler.removeMessages(MSG_RESULT_BOOT);

						msg.obj = new CompanionUtilPacketBootResult2(2050);
						activity.startGameHandler(msg.obj);
					}
				}
					break;
				// When login times out in STATE_LOGIN, the session is forced closed and queued
				// login results are removed. Code 2051 then falls to the default branch of
				// loginHandler and shows the failure dialog.
				case MSG_LOGIN_TIMER: {
				 if (activity.mState == STATE_LOGIN) {
                     activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                     activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
                     msg.obj = new CompanionUtilPacketLoginResult(2051, 0);
                     activity.loginHandler(msg.obj);
                 }
				}
                    break;
				case MSG_LOGIN_WAKEUP_TIMER: {
                    // This is posted with the wake-up timeout when the server reports status 2 (see
                    // onResultReady case 11), replacing the pending MSG_LOGIN_TIMER. A resting
                    // console that has not logged in by then ends the login with code 2050.
                    if (activity.mState == STATE_LOGIN) {
                        activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                        activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
                        msg.obj = new CompanionUtilPacketLoginResult(2050, 0);
                        activity.loginHandler(msg.obj);
                    }
                }
                    break;
                case MSG_CHANGE_STATUS: {
                    // Shows the status of the mServerData that onResultReady replaced.
                    activity.setStatus();
                }
                    break;
				}
			}
			
		}
	}
	
	/**
	 * 
	 * サービス終了ボタンのクラス
	 *
	 */
	class OnButtonCancelClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Behaves like the back key and cancels the activity with RESULT_CANCELED.
			finishResult(RESULT_CANCELED);
		}
	}
	
	/**
	 * Holds an onActivityResult call that arrived before the service connected, so
	 * onServiceConnected can replay it.
	 */
	private class ActivityResult {
		int requestCode;
		int resultCode;
		Intent data;
		
		ActivityResult(int _requestCode, int _resultCode, Intent _data) {
			requestCode = _requestCode;
			resultCode = _resultCode;
			data = _data;
		}
	}
	
	/**
	 * Null means there is no deferred result waiting to be replayed.
	 */
	ActivityResult mActivityResult = null;
}
