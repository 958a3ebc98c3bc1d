/*
 * Collects a four-digit passcode through four one-character fields and sends it to a bound session
 * service as a retry-login command, then finishes with a result that says how the login went.
 * onCreate binds the service. onServiceConnected registers this activity for callbacks, fetches
 * the server data and builds the entry layout. Each keystroke is stored in mInputChars, and a
 * complete valid code calls requestLogin, which switches to the processing layout and starts a
 * 60-second timer. Service callbacks and timers all pass through mHandler into onLoginResult, and
 * mState decides which results still count.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Service callbacks arrive through onResultReady, which reposts them to mHandler, so login results
 * are handled on the handler's looper in order with the timers.
 */
public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity
		implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = CompanionUtilPassCodeActivity.class
			.getSimpleName();

	/**
	 * Extra data keys for error detail.
	 */
	static final String KEY_ERROR_DETAIL = "errorDetail";

	/**
	 * State while the passcode is entered.
	 */
	protected static final int STATE_ENTER_PASSCODE = 0;
	/**
	 * State while login is progressed.
	 */
	protected static final int STATE_LOGIN_PROCESSING = STATE_ENTER_PASSCODE + 1;
	/**
	 * State while an error occurred in login.
	 */
	protected static final int STATE_LOGIN_ERROR = STATE_LOGIN_PROCESSING + 1;
	/**
	 * State after terminate is executed.
	 */
	protected static final int STATE_TERMINATE = STATE_LOGIN_ERROR + 1;

	/**
	 * Message type of Handler.
	 */
	private static final int MSG_PROGRESS_TIMER = 0;
	/**
	 * Sent from onResultReady, with the login result packet in obj.
	 */
	private static final int MSG_RESULT_LOGIN = 1;
	/**
	 * Posted LOGIN_TIMEOUT ms after requestLogin; a login result arriving first removes it.
	 */
	private static final int MSG_LOGIN_TIMER = 2;
	/**
	 * Sent when the service reports that the socket closed; it is handled the same way as a
	 * timeout.
	 */
	private static final int MSG_SOCKET_CLOSE = 3;

	/**
	 * Timer interval of image rotation.
	 */
	private static final int PROGRESS_TIMER = 40; //ms

	/**
	 * Pass Code required length.
	 */
	private static final float VALID_PASSCODE_LENGTH = 4;
	/**
	 * Login Time out
	 */
	private static final int LOGIN_TIMEOUT = 60000;
	/**
	 * Progress rotate degree for each step.
	 */
	private static final int PROGRESS_ROTATE_DEGREE = 12;

	/**
	 * Only one of mWarningText and mInstructionLayout is visible: the warning after a rejected
	 * code, the instructions otherwise.
	 */
	private TextView mWarningText;
	private LinearLayout mInstructionLayout;
	private CompanionUtilSoftKeyListenerLinearLayout mPasscodeInputLinearLayout;
	/**
	 * Each field shows only "*" once filled; the real digit is kept in mInputChars.
	 */
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	/**
	 * Grows by 12 on each 40 ms frame and is never reset, so a full turn takes 30 frames, about
	 * 1.2 s.
	 */
	private float mDegree = 0;
	/**
	 * Holds the typed digits, with '\0' marking an empty slot; it outlives layout rebuilds, so
	 * typed digits come back after a rotation.
	 */
	char[] mInputChars = new char[4];
	/**
	 * Set when the service rejects the code with 24; the first edit after that clears it through
	 * updateWarning.
	 */
	boolean mFailRetry = false;

	// instance variables.
	private CompanionUtilServerData mServerData = null;
	/**
	 * Null until the service connects and again after a disconnect or onDestroy; MyHandler drops
	 * every message while it is null.
	 */
	private ICompanionUtilSessionService mSessionServiceIf;
	/**
	 * Keeps the return value of bindService, so onDestroy unbinds only when binding succeeded.
	 */
	private boolean mIsBound = false;
	/**
	 * Starts at -1, so lifecycle hooks that test for STATE_ENTER_PASSCODE do nothing before the
	 * service connects.
	 */
	private int mState = -1;
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Returned in the KEY_ERROR_DETAIL extra when a login failure finishes the activity.
	 */
	private int mErrorDetail;
	/**
	 * Read by the runnable posted in onWindowFocusChanged at the time it runs, not at the time it
	 * was posted.
	 */
	private boolean mHasFocus = false;
	/**
	 * When true, login errors other than 24 finish at once with the raw code instead of showing a
	 * dialog.
	 */
	private boolean mIsSystemCompanion = false;
	/**
	 * Once the soft-key listener sets this, it stays true, and each later entry layout uses the
	 * small variant.
	 */
	private boolean mIsSmallLayout = false;

	/**
	 * A non-null value stops showLoginError from building a second dialog.
	 */
	private CompanionUtilAlertDialog mLoginFailDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView; here the content view is first set only after the
		// service connects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		CompanionUtilStoreApplicationInfo storeApplicationInfo = CompanionUtilStoreApplicationInfo
				.getInstance();
		int info = storeApplicationInfo.getInfo();
		// Only the low four bits of the stored info are tested; if all four are zero, this is a
		// system companion.
		if ((info & 0xf) == 0) {
			mIsSystemCompanion = true;
		} else {
			mIsSystemCompanion = false;
		}

		Intent sessionServiceIntent = new Intent(this,
				CompanionUtilSessionService.class);
		// BIND_AUTO_CREATE starts the service if needed; nothing is drawn until onServiceConnected
		// sets the first layout.
		mIsBound = bindService(sessionServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
	 * )
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding the entry layout picks up resources for the new configuration, and the stored
		// mInputChars fill the fields again.
		if (mState == STATE_ENTER_PASSCODE) {
			stateTransition(STATE_ENTER_PASSCODE);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;

		// Show the soft keyboard once the focus change has been processed.
		Handler focusChangeHandler = new Handler();
		// Sending the runnable as a message defers the check until the current focus dispatch has
		// finished; a focus loss before it runs stops the keyboard from showing.
		Message message = Message.obtain(focusChangeHandler, new Runnable() {
			@Override
			public void run() {
				if (mHasFocus && mState == STATE_ENTER_PASSCODE) {
					showSoftInput();
				}
			}
		});
		focusChangeHandler.sendMessage(message);
	}

	/**
	 * Internal service connection instance ServiceConnection class
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");

			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
					.getService();
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				// The callback is registered before any login request, so results from the service
				// can reach onResultReady.
				mSessionServiceIf
						.registerCallback(CompanionUtilPassCodeActivity.this);

				CompanionUtilStringArray result = new CompanionUtilStringArray(
						mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null));
				// An empty result means the service had no server data, so the activity finishes
				// with result code 3 and a fixed detail value.
				if (!result.isEmpty()) {
					mServerData = result.getServerData();
					// now, start input state.
					stateTransition(STATE_ENTER_PASSCODE);
				} else {
					CompanionUtilLogUtil
							.e(TAG, "fail to get ServerData");
					finishResult(3, -2131228415);
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

			// Only the interface is dropped; the binding stays until onDestroy, and pending
			// handler messages are now ignored.
			if (mSessionServiceIf != null) {
				mSessionServiceIf
						.unregisterCallback(CompanionUtilPassCodeActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 * Function for CANCEL button.
	 */
	public void onButtonCancelClick(View v) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		// A non-OK result also makes finishResult send the force-close command to the service.
		finishResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Shows the soft keyboard when the passcode area is tapped.
	 */
	public void onClickPasscodeArea(View v) {
		CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
		showSoftInput();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			// Back is acted on at key-down and consumed, so the activity finishes with
			// RESULT_CANCELED instead of taking the default back handling.
			case KeyEvent.KEYCODE_BACK:
					finishResult(Activity.RESULT_CANCELED);
				ret = true;
				break;
			default:
				ret = super.dispatchKeyEvent(event);
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mState == STATE_ENTER_PASSCODE) {
			hideSoftInput();
		}

		// During a plain pause the login timer keeps running, so a timeout can still fire; it is
		// cleared only when the activity is finishing.
		if (isFinishing()) {
			mHandler.removeMessages(MSG_LOGIN_TIMER);
		}
		// The animation frame timer is stopped on every pause; onResume starts it again.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Does nothing unless the state is login processing or login error.
		rotateProgressImage();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The callback is removed before unbinding so the service does not call back into a
		// destroyed activity; the binding is released even when the service never connected.
		if (mSessionServiceIf != null) {
			mSessionServiceIf
					.unregisterCallback(CompanionUtilPassCodeActivity.this);
			mSessionServiceIf = null;
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}

		// Drops a pending timeout so it cannot fire after destruction.
		mHandler.removeMessages(MSG_LOGIN_TIMER);
	}

	/**
	 * Receives callbacks from Callback.
	 */
	public void onResultReady(int cmd, Object result) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");

		Message message = mHandler.obtainMessage();

		// Only the login result and the socket close report are handled.
		switch (cmd) {
		case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
			message.what = MSG_RESULT_LOGIN;
			message.obj = result;
			mHandler.sendMessage(message);
			break;

		case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
			message.what = MSG_SOCKET_CLOSE;
			message.obj = result;
			mHandler.sendMessage(message);
			break;

		default:
			break;
		}
	}

	/**
	 * Update Warning Layout
	 */
	private void updateWarning () {
		// Called on every user edit, but only the first edit after a rejected code swaps the
		// warning back to the instructions.
		if (mFailRetry) {
			mFailRetry = false;
			mInstructionLayout.setVisibility(View.VISIBLE);
			mWarningText.setVisibility(View.GONE);

		}
	}

	/**
	 * Sets the content view for the given state.
	 */
	protected void setMyContentView(int state) {
		// Other states keep the current layout, so the error state keeps the processing screen
		// behind its dialog.
		if (state == STATE_ENTER_PASSCODE) {
			if (mIsSmallLayout) {
				setContentView(R_layout("com_ralverio_companionutil_layout_activity_passcode_input_small"));
			} else {
				setContentView(R_layout("com_ralverio_companionutil_layout_activity_passcode_input"));
			}

		} else if (state == STATE_LOGIN_PROCESSING) {
			setContentView(R_layout("com_ralverio_companionutil_layout_activity_login_processing"));
		}
	}

	/**
	 * Transition to next state.
	 */
	private void stateTransition(int state) {
		// lastState lets the error and terminate cases hide the keyboard only when leaving the
		// entry screen.
		int lastState = mState;
		mState = state;

		// Every transition stops the frame timer; only the processing case starts it again.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		switch (state) {
		case STATE_ENTER_PASSCODE:
			// setContentView replaces every view, so all fields and listeners are looked up and
			// attached again. Each text watcher points forward to the next field and each key
			// listener points back to the previous one.
			setMyContentView(state);

			TextView titleText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_input_title_text"));
			titleText.setText(mServerData.getName());
			mPasscodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(R_id("com_ralverio_companionutil_id_passcode_linear_layout"));
			mPasscodeInputLinearLayout.setListener(mListener);
			mEditText1 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcord_edit_text1"));
			mEditText2 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcord_edit_text2"));
			mEditText3 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcord_edit_text3"));
			mEditText4 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcord_edit_text4"));
			mInstructionLayout = (LinearLayout) findViewById(R_id("com_ralverio_companionutil_id_passcord_instruction_layout"));
			mWarningText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcord_warning_text"));

			mEditText1.addTextChangedListener(new PasscodeTextWatcher(1, mEditText1, mEditText2));
			mEditText2.addTextChangedListener(new PasscodeTextWatcher(2, mEditText2, mEditText3));
			mEditText3.addTextChangedListener(new PasscodeTextWatcher(3, mEditText3, mEditText4));
			mEditText4.addTextChangedListener(new PasscodeTextWatcher(4, mEditText4, null));

			mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1, null));
			mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2, mEditText1));
			mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3, mEditText2));
			mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4, mEditText3));

			if (mFailRetry) {
				mInstructionLayout.setVisibility(View.GONE);
				mWarningText.setVisibility(View.VISIBLE);
			} else {
				mInstructionLayout.setVisibility(View.VISIBLE);
				mWarningText.setVisibility(View.GONE);
			}

			// Focus goes to field 1 before restoring. Each restored setText runs the watcher,
			// which masks the field and moves focus forward. Example: with two stored digits,
			// fields 1 and 2 show "*" and focus ends on field 3.
			mEditText1.requestFocus();

			if (mInputChars[0] != '\0')
				mEditText1.setText(String.valueOf(mInputChars[0]));
			if (mInputChars[1] != '\0')
				mEditText2.setText(String.valueOf(mInputChars[1]));
			if (mInputChars[2] != '\0')
				mEditText3.setText(String.valueOf(mInputChars[2]));
			if (mInputChars[3] != '\0')
				mEditText4.setText(String.valueOf(mInputChars[3]));

			// Raises the keyboard for whichever field ended up with focus.
			showSoftInput();
			break;

		case STATE_LOGIN_ERROR:
		case STATE_TERMINATE:
			if (lastState == STATE_ENTER_PASSCODE) {
				hideSoftInput();
			}
			break;

		case STATE_LOGIN_PROCESSING:
			// The keyboard is hidden while the entry fields are still attached to the window,
			// before setContentView detaches them.
			hideSoftInput();

			setMyContentView(state);

			TextView titleText2 = (TextView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_title_text"));
			titleText2.setText(mServerData.getName());
			rotateProgressImage();
			break;

		default:
			// An unknown state is forced to STATE_TERMINATE.
			mState = CompanionUtilPassCodeActivity.STATE_TERMINATE;
			break;
		}
	}

	/**
	 * The null checks cover calls made before any entry layout exists, such as a focus change
	 * before the service connects. The focused field is used, or field 1 if none has focus.
	 */
	private void showSoftInput() {
		if (null != mEditText1 && null != mEditText2 && null != mEditText3
				&& null != mEditText4) {
			EditText editText = null;

			if (mEditText1.isFocused()) {
				editText = mEditText1;
			} else if (mEditText2.isFocused()) {
				editText = mEditText2;
			} else if (mEditText3.isFocused()) {
				editText = mEditText3;
			} else if (mEditText4.isFocused()) {
				editText = mEditText4;
			} else {
				editText = mEditText1;
			}

			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(editText,
					InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Chooses a field the same way showSoftInput does, so the keyboard is hidden through that
	 * field's window token.
	 */
	private void hideSoftInput() {
		if (null != mEditText1 && null != mEditText2 && null != mEditText3
				&& null != mEditText4) {
			EditText editText = null;

			if (mEditText1.isFocused()) {
				editText = mEditText1;
			} else if (mEditText2.isFocused()) {
				editText = mEditText2;
			} else if (mEditText3.isFocused()) {
				editText = mEditText3;
			} else if (mEditText4.isFocused()) {
				editText = mEditText4;
			} else {
				editText = mEditText1;
			}

			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
		}
	}

	/**
	 *  message Handler.
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference keeps the 60-second timer message from holding a destroyed activity in
		 * memory.
		 */
		private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

		public MyHandler(CompanionUtilPassCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPassCodeActivity>(
					activity);
		}

		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			CompanionUtilPassCodeActivity activity = mActivity.get();
			if ((activity == null) || (activity.mSessionServiceIf == null)) {
				return;
			}

			switch (msg.what) {
			case MSG_PROGRESS_TIMER:
				activity.rotateProgressImage();
				break;

			case MSG_RESULT_LOGIN:
				activity.onLoginResult(msg.obj);
				break;

			case MSG_LOGIN_TIMER:
				activity.onLoginTimeout();
				break;

			case MSG_SOCKET_CLOSE:
				activity.onSocketDisconnected();
				break;

			default:
				break;
			}
		}
	}

	/*
	 * Character input is complete.
	 */
	private void onInputTextDone() {
		if (mState == STATE_ENTER_PASSCODE) {
			String inputString;
			// Empty slots stay '\0' in the string, so the digit check fails until all four are
			// filled. Example: {'1','2','\0','\0'} has length 4 but fails the pattern.
			inputString = new String(mInputChars);
			if (isValidInputText(inputString)) {
				requestLogin(inputString);
			}
		}
	}

	// call back handler.
	/**
	 * Handles the login result.
	 */
	private void onLoginResult(Object obj) {
		// Real results and the packets built by the timeout and socket-close paths both arrive
		// here as login result packets.
		CompanionUtilPacketLoginResult packet = (CompanionUtilPacketLoginResult) obj;
		int errorCode = packet.getResult();

		if (mState != STATE_TERMINATE) {
			// Outside the processing state, only packets carrying 2051 are handled, the value the
			// timeout and socket-close paths build. Any other late result is ignored.
			if (mState != STATE_LOGIN_PROCESSING
					&& errorCode != 2051) {
				return;
			}

			mHandler.removeMessages(MSG_LOGIN_TIMER);

			switch (errorCode) {
			case 0:
				// set already credential
				CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
				finishResult(Activity.RESULT_OK);
				break;

			case 24:
				// Code 24 sends the user back to the entry screen with cleared digits and the
				// warning shown.
				showLoginErrorRetry(errorCode);
				break;

			default:
				// A system companion returns the raw code as the detail; otherwise the dialog
				// returns the converted code.
				if(mIsSystemCompanion) {
					mErrorDetail = errorCode;
					finishResult(3, mErrorDetail);
				}
				else {
					showLoginError(errorCode);
				}
				break;
			}
		}
	}

	/**
	 * Login by TimeOut
	 */
	private void onLoginTimeout() {
		// Because of the 2051 check, this packet is handled whether the state is entry or
		// processing, and it takes the default error branch.
		onLoginResult(new CompanionUtilPacketLoginResult(
				2051, 0));
	}

	/**
	 * Login by Socket Diconnect
	 */
	private void onSocketDisconnected() {
		onLoginResult(new CompanionUtilPacketLoginResult(
				2051, 0));
	}

	/**
	 * Rebuilds the entry screen once in the small layout when the keyboard leaves too little room.
	 * Remaining height is screen height minus the status bar top, heightDifference and a 44 dp
	 * title bar. Example: density 2, screen 1920, status 50, difference 200 gives 1920-50-200-88 =
	 * 1582, which is over 120, and 200 is under 220, so it switches.
	 */
	CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
		// KEYBOARD_HEIGHT_MINIMUM, in pixels, is compared with the remaining height;
		// DISPLAY_HEIGHT_MINIMUM, in dp and scaled by density, is compared with heightDifference.
		private static final int KEYBOARD_HEIGHT_MINIMUM = 120;
		private static final int DISPLAY_HEIGHT_MINIMUM = 110;

		@Override
		public void onSoftKeyShown(int heightDifference) {
            final float scale = getResources().getDisplayMetrics().density;
			//Actual resolution of the device (non-divisible)
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display disp  = wm.getDefaultDisplay();
            Point p = new Point();

            //Hide the title height of Activity (44dp)
            disp.getSize(p);
            int deviceFullDisplayHeight = p.y;
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int StatusBarHeight = rectangle.top;

            int  TitleBarHeight = (int) (scale * 44);
			int realDisplayHeight =  deviceFullDisplayHeight - StatusBarHeight - heightDifference - TitleBarHeight;
			boolean isPrevHeight = (realDisplayHeight > KEYBOARD_HEIGHT_MINIMUM);
			boolean isNowHeight = (heightDifference < DISPLAY_HEIGHT_MINIMUM * scale);
			if (isPrevHeight && isNowHeight && !mIsSmallLayout) {
				mIsSmallLayout = true;
				stateTransition(STATE_ENTER_PASSCODE);
			}
		}
	};

	/**
	 * Requests login with the entered passcode.
	 */
	private void requestLogin (String passCode) {
		// Switches state first so the processing screen and animation appear before the command
		// goes out. The pin code is cleared and the passcode stored before the retry-login command
		// is sent.
		stateTransition(STATE_LOGIN_PROCESSING);
		CompanionUtilStoreAccount store = CompanionUtilStoreAccount.getInstance();

		store.setPinCode("");
		store.setPassCode(passCode);

		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);

		// If no result arrives within 60000 ms, onLoginTimeout ends the attempt as a failure.
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(MSG_LOGIN_TIMER),
				LOGIN_TIMEOUT);
	}

	/**
	 * Image rotation process.
	 *
	 * Since the timer is scheduled using the Handler, there is a display delay.
	 */
	private void rotateProgressImage() {
		// Each call schedules the next frame 40 ms later while in the processing or error state,
		// so the loop ends once the state changes.
		if ((mState == STATE_LOGIN_ERROR) || (mState == STATE_LOGIN_PROCESSING)) {
			ImageView view = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R_drawable("com_ralverio_companionutil_drawable_phone_loading"));
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			float scaleWidth = (float)view.getWidth() / w;
			float scaleHeight = (float)view.getHeight() / h;
			Matrix mtx = new Matrix();
			// The bitmap is rotated about its own centre and then scaled to the view size.
			// Example: a 100 px bitmap in a 200 px view gets scale 2.
			mtx.postRotate(mDegree, w / 2, h / 2);
			mtx.postScale(scaleWidth, scaleHeight);
			mDegree += PROGRESS_ROTATE_DEGREE;
			view.setScaleType(ScaleType.MATRIX);
			view.setImageMatrix(mtx);
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		}
	}

	/**
	 * Fail to finregister by login errors. (InvalidPassCode)
	 */
	private void showLoginErrorRetry(int errorCode) {
		mFailRetry = true;
		// A fresh array empties every slot, so the rebuilt entry screen has nothing to restore.
		mInputChars = new char[4];
		stateTransition(STATE_ENTER_PASSCODE);
	}

	/**
	 * Fail to far login by some reason.
	 */
	private void showLoginError(int errorCode) {
		// Both the OK button and cancelling the dialog finish with result code 3 and the converted
		// detail.
		if (null == mLoginFailDialog) {
			stateTransition(STATE_LOGIN_ERROR);

			String message = CompanionUtilLogUtilErrorString.getStringForLogin(
					this, errorCode);
			mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);

			// Alert Dialog
			mLoginFailDialog = new CompanionUtilAlertDialog(this);
			mLoginFailDialog.setMessage(message);
			mLoginFailDialog.setPositiveButton(getResources().getString(
					R_string("com_ralverio_companionutil_msg_ok")),
					new OnClickListener() {
						public void onClick(View view) {
							finishResult(3,
									mErrorDetail);
						}
					});
			mLoginFailDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finishResult(3,
									mErrorDetail);
						}
					});

			// The dialog is not shown if the activity is already finishing.
			if (!isFinishing()) {
				mLoginFailDialog.show();
			}
		}
	}

	/**
	 * Char Checker (required 4digit (0-9))
	 */
	private boolean isValidInputText(String string) {
		boolean ret = false;
		// Pattern.matches needs the whole string to be ASCII digits 0-9, and the length must be
		// exactly 4. Example: "12a4" and "123" both fail.
		ret = (string != null) && (Pattern.matches("^[\\u0030-\\u0039]+$", string ));
		ret = ret && (string.length() == VALID_PASSCODE_LENGTH);

		return ret;
	}

	/**
	 * End this activity.
	 */
	private void finishResult(int result) {
		// Success and cancel return a detail of 0.
		finishResult(result, 0);
	}

	/**
	 * End this activity.
	 */
	private void finishResult(int result, int errorDetail) {
		// STATE_TERMINATE makes this act only once, so later results, timeouts and dialog clicks
		// do nothing.
		if (mState != STATE_TERMINATE) {
			CompanionUtilLogUtil.i(TAG, "finishResult");
			stateTransition(STATE_TERMINATE);

			// Any non-OK finish makes the service force-close its session.
			if ((result != Activity.RESULT_OK) && (mSessionServiceIf != null)) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();

			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			resultIntent.putExtras(bundle);
			setResult(result, resultIntent);

			finish();
		}
	}

	/**
	 * One watcher per field, with mIndex counting from 1, which maps it to slot mIndex-1 and to
	 * the asterisk view with the same number.
	 */
	private class PasscodeTextWatcher implements TextWatcher {
		/**
		 * Masking with setText("*") runs afterTextChanged again for the same field; this flag
		 * makes that nested call skip, so the stored digit is not overwritten.
		 */
		boolean mSkipOnTextChangedTrig = false;
		EditText mOwnEditText;
		EditText mNextEditText;
		int mIndex;

		public PasscodeTextWatcher(int index ,EditText ownEditText, EditText nextEditText) {
			mIndex = index;
			mOwnEditText = ownEditText;
			mNextEditText = nextEditText;
		}
		public void beforeTextChanged(CharSequence charSequence,
				int start, int count,
				int after)
		{
		}

		public void onTextChanged(CharSequence charSequence,
				int start, int before, int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());
			if (mSkipOnTextChangedTrig) {
				/* Ignore the change caused by replacing the text with "*" */
				mSkipOnTextChangedTrig = false;
			} else {
				updateWarning();

				// Builds the asterisk view's resource name from the index; for example, field 3
				// uses the name ending in "asterisk3".
				String name =  "com_ralverio_companionutil_id_passcord_asterisk" + mIndex;
				int resId = getResources().getIdentifier(name, "id", getPackageName() );
				ImageView asterisk =  (ImageView)findViewById(resId);

				if (s.length()==0) {
					mInputChars[mIndex-1] = '\0';
					asterisk.setVisibility(View.INVISIBLE);
				} else {
					// Only the first character is stored.
					mInputChars[mIndex-1] = s.charAt(0);
					mSkipOnTextChangedTrig = true;
					mOwnEditText.setText("*");

					asterisk.setVisibility(View.VISIBLE);

					// The cursor is placed after the mask, then focus moves forward; the last
					// field has no next field.
					mOwnEditText.setSelection(1);
					if (null != mNextEditText) {
						mNextEditText.requestFocus();
					}
					// Runs after every entry; login starts only once all four slots hold digits.
					onInputTextDone();
				}
			}
		}
	}

	/**
	 * DEL handling lets the user back up across fields. Example: with digits in fields 1 and 2 and
	 * focus on field 3, releasing DEL clears field 2, which makes its watcher empty slot 2, and
	 * moves focus there.
	 */
	private class PasscodeOnKeyListener implements OnKeyListener {

		EditText mOwnEditText;
		EditText mPreviousEditText;

		public PasscodeOnKeyListener(EditText ownEditText, EditText previousEditText) {
			mOwnEditText = ownEditText;
			mPreviousEditText = previousEditText;
		}

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if (event.getAction() == KeyEvent.ACTION_UP) {

					/* If it is not the first digit */
					if (mOwnEditText.isFocused()) {
						if (null != mPreviousEditText) {
							mPreviousEditText.setText("");
							mPreviousEditText.requestFocus();
						}
					}
				}
				break;

			// Left and right are consumed, so they cannot move the cursor or focus between fields.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				ret = true;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				ret = true;
				break;

			default:
				break;
			}

			return ret;
		}
	}
}
