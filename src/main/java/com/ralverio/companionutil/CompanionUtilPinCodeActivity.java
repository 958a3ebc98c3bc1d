/*
 * Runs a login screen that asks for an 8-character PIN and then waits for the session service to
 * answer. onCreate binds CompanionUtilSessionService. Once connected, the activity registers as
 * its callback, fetches the server data and enters STATE_ENTER_PINCODE. A valid PIN is saved in
 * the account store, the service is told to log in, and a 60-second timer starts. Service
 * callbacks, the timer and spinner ticks all pass through MyHandler into onLoginResult and
 * rotateProcessingImage. mState picks the layout for each step and stops any work after
 * termination. finishResult is the one exit that sets a result: it adds an error-detail extra and
 * force-closes the session for any result other than RESULT_OK.
 */
package com.ralverio.companionutil;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {

    private static final String TAG = CompanionUtilPinCodeActivity.class.getSimpleName();

    /**
     * Extra key under which finishResult stores the error detail int in the result intent; cancel
     * and success both store 0 here.
     */
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /**
     * Message codes handled by MyHandler: spinner tick, login result forwarded from the service,
     * login timeout, and socket close.
     */
    private static final int MSG_PROGRESS_TIMER = 0;
    private static final int MSG_RESULT_LOGIN = 1;
    private static final int MSG_LOGIN_TIMER = 2;
    private static final int MSG_SOCKET_CLOSE = 3;

    /**
     * Spinner tick delay in milliseconds, login timeout in milliseconds (60 seconds), and degrees
     * the spinner turns per tick.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int LOGIN_TIMEOUT = 60000;
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * The PIN must have exactly this many characters; isValidInputText widens the int length to
     * float for the comparison against 8.0.
     */
    private static final float VALID_PINCODE_LENGTH = 8;
    /**
     * Alpha values that show the send button as disabled or enabled, kept in step with its enabled
     * flag.
     */
    private static final float ALPHA_DISABLE = 0.4f;
    private static final float ALPHA_ENABLE = 1.0f;

    private EditText mEditText;
    private Button mButtonDone;
    /**
     * Running spinner angle; each tick adds 12 and nothing resets it, so it keeps growing across
     * states.
     */
    private float mDegree = 0;

    /**
     * Last text typed into the PIN field, kept by PincodeTextWatcher so stateTransition can refill
     * a rebuilt field; the retry dialog clears it.
     */
    private String mInputPincode = "";

    /**
     * Filled once the service returns server data; stateTransition reads its name for both titles,
     * so no layout state may be entered before it is set.
     */
    private CompanionUtilServerData mServerData = null;
    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * Result of bindService; onDestroy unbinds only when this is true and then clears it.
     */
    private boolean mIsBound = false;

    /**
     * Screen states held in mState, which starts at -1 before the service connects. Only
     * ENTER_PINCODE and LOGIN_PROCESSING set a layout; LOGIN_ERROR leaves the processing layout
     * under the dialog, and TERMINATE blocks later results and finishResult calls.
     */
    protected static final int STATE_ENTER_PINCODE = 0;
    protected static final int STATE_LOGIN_PROCESSING = 1;
    protected static final int STATE_LOGIN_ERROR = 2;
    protected static final int STATE_TERMINATE = 3;
    protected int mState = -1;
    /**
     * Non-null while a login error dialog exists; both show methods return early if one is already
     * up, so at most one dialog is shown.
     */
    private CompanionUtilAlertDialog mLoginFailDialog;
    private MyHandler mHandler = new MyHandler(this);
    private int mErrorDetail;// error code for CompanionUtilLib
    /**
     * Chooses how unhandled login results end: finish at once with the raw result, or show an
     * error dialog first.
     */
    private boolean isSystemCompanion = false;
    /**
     * Latest window focus, read later by the runnable posted from onWindowFocusChanged.
     */
    private boolean mHasFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before any content view is set; the layout is only set later, in
        // stateTransition.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // the lower four bits of the application info hold the user type; 0 is the system companion
        final int info = CompanionUtilStoreApplicationInfo.getInstance().getInfo();
        // For example, info 0x20 masks to 0 and sets the flag, while 0x21 masks to 1 and clears
        // it.
        if ((info & 0xf) == 0) {
            isSystemCompanion = true;
        } else {
            isSystemCompanion = false;
        }

        // Binding is asynchronous; the screen has no layout until onServiceConnected enters
        // STATE_ENTER_PINCODE.
        final Intent intent = new Intent(this, CompanionUtilSessionService.class);
        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // The binder is cast to the service's own binder class, so the service must run in
            // this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                // Registers before any command is sent, so login results from the service reach
                // onResultReady.
                mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);
                // command 2: get the server data
                final CompanionUtilStringArray result = new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null));
                // An empty answer finishes at once with result code 3 and a fixed error detail,
                // without ever showing a layout.
                if (!result.isEmpty()) {
                    mServerData = result.getServerData();
                    stateTransition(STATE_ENTER_PINCODE);
                } else {
                    CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                    finishResult(3, -2131228415);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            // Clearing the interface makes MyHandler drop every later message, including pending
            // timeouts and spinner ticks.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                mSessionServiceIf = null;
            }

        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hides the keyboard and then re-runs the current state, which inflates its layout again
        // for the new configuration; typed text comes back from mInputPincode.
        if (mState == STATE_ENTER_PINCODE) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // Because the previous state equals the new one, STATE_ENTER_PINCODE does not force the
        // keyboard open again here; the focus handler may do so.
        stateTransition(mState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mHasFocus = hasFocus;
        // The keyboard request is queued as a message, so it runs after this callback returns; the
        // runnable checks mHasFocus again because focus may have changed by then.
        final Handler focusChangeHandler = new Handler();
        final Message message = Message.obtain(focusChangeHandler, new Runnable() {
            @Override
            public void run() {
                if (mHasFocus && mState == STATE_ENTER_PINCODE) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        focusChangeHandler.sendMessage(message);
    }

    @SuppressWarnings("unused")
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        // Cancel takes the non-OK path of finishResult, which also force-closes the session.
        finishResult(RESULT_CANCELED);
    }

    @SuppressWarnings("unused")
    public void onButtonSendClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");
        // Shares the IME submit path, so it acts only on an 8-character PIN in the entry state.
        onInputTextDone();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down cancels the whole flow and consumes the event by returning true; all
        // other keys and actions go to the default dispatch.
        boolean ret = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    finishResult(RESULT_CANCELED);
                    break;
                default:
                    ret = super.dispatchKeyEvent(event);
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mEditText stays null until the entry layout has been built once.
        if (mEditText != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        // The login timer survives a plain pause, so a login started before backgrounding can
        // still time out; it is dropped only when the activity is finishing.
        if (isFinishing()) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
        // Spinner ticks stop on every pause; onResume starts them again.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Has no effect unless the state is LOGIN_PROCESSING or LOGIN_ERROR.
        rotateProcessingImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters before unbinding; with the interface cleared, any message still queued in
        // mHandler is ignored.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        mHandler.removeMessages(MSG_LOGIN_TIMER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs only for touches that no view consumed; in the entry state these hide the keyboard,
        // and returning false leaves the event unhandled.
        float eveX = event.getX();
        float eveY = event.getY();
        CompanionUtilLogUtil.i(TAG, "X:" + eveX + "," + "Y:" + eveY);

        if (mState == STATE_ENTER_PINCODE) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        return false;
    }

    // ///////////////////////////////////////////////
    // Session Service IF
    // ///////////////////////////////////////////////

    @Override
    public void onResultReady(int cmd, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");

        // Results are handed to mHandler so login handling runs on the handler's thread; for other
        // callback codes the obtained message is never sent.
        final Message message = mHandler.obtainMessage();
        switch (cmd) {
            case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN: // login result
                message.what = MSG_RESULT_LOGIN;
                message.obj = result;
                mHandler.sendMessage(message);
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE: // connection is closed (finish)
                message.what = MSG_SOCKET_CLOSE;
                message.obj = result;
                mHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    // ///////////////////////////////////////////////
    // member method
    // ///////////////////////////////////////////////

    protected void setMyContentView(int state) {
        // Other states keep whatever layout is already shown.
        if (state == STATE_ENTER_PINCODE) {
            setContentView(R_layout("com_ralverio_companionutil_layout_activity_pincode_input"));
        } else if (state == STATE_LOGIN_PROCESSING) {
            setContentView(R_layout("com_ralverio_companionutil_layout_activity_login_processing"));
        }
    }

    /**
     * Must run after the entry layout is set, because it looks up the PIN container in the current
     * layout.
     */
    protected void setMyOnSoftKeyShownListener() {
        final CompanionUtilSoftKeyListenerLinearLayout pinCodeInputLinearLayout
                = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(R_id("com_ralverio_companionutil_id_pincode_linear_layout"));
        pinCodeInputLinearLayout.setListener(mListener);
    }

    private void stateTransition(int state) {
        // prevState lets STATE_ENTER_PINCODE force the keyboard only when it is entered from
        // another state, not when a configuration change rebuilds it.
        final int prevState = mState;
        mState = state;

        // Stops any spinner loop first; only LOGIN_PROCESSING starts a new one.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        switch (state) {
            case STATE_ENTER_PINCODE: {
                setMyContentView(state);
                final TextView titleText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_pincode_input_title_text"));
                titleText.setText(mServerData.getName());
                // Each rebuild finds a new EditText, so the listeners are attached again below.
                mEditText = (EditText) findViewById(R_id("com_ralverio_companionutil_id_pincode_edit_text"));
                // Text is restored before the watcher is added, so the restore does not run
                // afterTextChanged; the selection puts the cursor after the restored text.
                mEditText.setText(mInputPincode);
                mEditText.setSelection(mInputPincode.length());
                mEditText.setOnEditorActionListener(new PincodeEditorAction());
                mEditText.addTextChangedListener(new PincodeTextWatcher());

                mButtonDone = (Button) findViewById(R_id("com_ralverio_companionutil_id_send_button"));
                // Sets the button state the same way the watcher does, because the restored text
                // may already be complete.
                if (isValidInputText(mInputPincode)) {
                    mButtonDone.setAlpha(ALPHA_ENABLE);
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setAlpha(ALPHA_DISABLE);
                    mButtonDone.setEnabled(false);
                }

                mEditText.requestFocus();
                titleText.setText(mServerData.getName());
                ((CompanionUtilAdjustHeaderTextView) titleText).resize();

                setMyOnSoftKeyShownListener();
                if (prevState != STATE_ENTER_PINCODE) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
                break;
            }
            case STATE_LOGIN_PROCESSING: {
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard while the PIN field is still in the window, before the
                // processing layout replaces it.
                inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                setMyContentView(state);
                final TextView titleText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_title_text"));
                titleText.setText(mServerData.getName());
                // Starts the spinner loop, which keeps going through MSG_PROGRESS_TIMER ticks.
                rotateProcessingImage();
                break;
            }
            // These states change only mState; the current layout stays on screen.
            case STATE_LOGIN_ERROR:
                break;

            case STATE_TERMINATE:
                break;

            default:
                // Any unknown state, including the initial -1, is stored as STATE_TERMINATE.
                mState = STATE_TERMINATE;
        }
    }

    private void onInputTextDone() {
        // Input that is incomplete, or that arrives outside the entry state, is ignored without
        // any feedback.
        if (mEditText != null && mState == STATE_ENTER_PINCODE) {
            final String pinCode = mEditText.getText().toString();
            if (isValidInputText(pinCode)) {
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                // Disables the field before the login request so the same PIN cannot be sent twice
                // from it.
                mEditText.setEnabled(false);
                mEditText.setFocusable(false);
                requestLogin(pinCode);
            }
        }
    }

    private void onLoginResult(Object dataObject) {
        // The timeout and socket-close paths build this packet type themselves; the service
        // callback passes its result object straight through.
        final CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult) dataObject;
        final int result = packetLoginResult.getResult();

        // For example, result 0 arriving in STATE_LOGIN_ERROR is dropped here, while 2051 in the
        // same state goes on.
        if (mState == STATE_TERMINATE) {
            // ignore (terminated)
            return;
        } else if (mState != STATE_LOGIN_PROCESSING && result != 2051) {
            // only a "no response" result is handled outside of login processing
            return;
        }
        // Any result that passes the filter cancels the timer, so a timeout cannot follow a real
        // answer.
        mHandler.removeMessages(MSG_LOGIN_TIMER);

        switch (result) {
            case 0: {
                // Stores the server GUID as the connected device; with RESULT_OK, finishResult
                // does not force-close the session.
                CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
                finishResult(RESULT_OK);
                break;
            }

            case 22: {
                // continue with the passcode entry
                final Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Forwarding passes this activity's caller on to the passcode screen, so that
                // screen's result goes to the original caller; this screen finishes without a
                // result of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
                break;
            }

            case 23:
            case 26: {
                // 23 and 26 offer a retry that returns to PIN entry, not a final error.
                showLoginErrorRetry(result);
                break;
            }

            default: {
                // The system companion finishes at once with the raw result as detail; other users
                // see a dialog, which stores the converted code instead.
                if (isSystemCompanion) {
                    mErrorDetail = result;
                    finishResult(3, mErrorDetail);
                } else {
                    showLoginError(result);
                }
                break;
            }
        }
    }

    private void onLoginTimeout() {
        // The made-up 2051 result passes the state filter in any state except TERMINATE and then
        // falls into the default branch of the switch.
        onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
    }

    private void onSocketDisconnected() {
        // Socket close takes the same path as a timeout.
        onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
    }

    private void requestLogin(String pinCode) {

        // Switches the screen first, so the keyboard is hidden and the spinner shown before the
        // command is sent.
        stateTransition(STATE_LOGIN_PROCESSING);

        final CompanionUtilStoreAccount accountStore = CompanionUtilStoreAccount.getInstance();
        // Saves the PIN and clears the passcode in the shared account store before the login
        // command is issued.
        accountStore.setPinCode(pinCode);
        accountStore.setPassCode("");

        // command 20: login
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);
        // The timer is removed when a result passes the state filter, in onDestroy, or in onPause
        // when the activity is finishing.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    /**
     * Each call turns the spinner by 12 degrees and reschedules itself every 40 ms, which is 300
     * degrees per second. stateTransition and onPause remove the pending tick so only one loop
     * runs. onResume restarts it.
     */
    private void rotateProcessingImage() {
        if ((mState == STATE_LOGIN_ERROR) || (mState == STATE_LOGIN_PROCESSING)) {
            final ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R_drawable("com_ralverio_companionutil_drawable_phone_loading"));
            final int imageBitmapWidth = bitmap.getWidth();
            final int imageBitmapHeight = bitmap.getHeight();
            // Before layout the view size is 0, which gives a zero scale. Otherwise, for example,
            // a 100x100 bitmap in a 50x50 view rotates about (50,50) and then scales by 0.5; an
            // odd width such as 101 gives a centre of 50 through integer division.
            final float scaleWidth = imageView.getWidth();
            final float scaleHeight = imageView.getHeight();

            final Matrix matrixstart = new Matrix();
            // rotate
            matrixstart.postRotate(mDegree, imageBitmapWidth / 2, imageBitmapHeight / 2);
            // scale
            matrixstart.postScale(scaleWidth / imageBitmapWidth, scaleHeight / imageBitmapHeight);
            // The angle grows after the matrix is built, so each tick draws the angle left by the
            // previous tick.
            mDegree += PROGRESS_ROTATE_DEGREE;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrixstart);

            // Schedules the next tick; stateTransition and onPause remove it.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    private void showLoginErrorRetry(int result) {
        // Entering LOGIN_ERROR keeps the processing layout behind the dialog.
        if (mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);

            String errString = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

            // For result 23 the generic login message is replaced by the wrong-number text.
            if (result == 23) {
                errString = getResources().getString(
                        R_string("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }

            // Keeps the converted code in mErrorDetail; the retry buttons return to entry and do
            // not finish.
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(errString);
            mLoginFailDialog.setPositiveButton(getResources()
                    .getString(R_string("com_ralverio_companionutil_msg_ok")), new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the saved PIN and the dialog reference so a later error can show a
                    // new dialog, then rebuilds the entry layout; since the previous state was
                    // LOGIN_ERROR, the keyboard is forced open.
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTransition(STATE_ENTER_PINCODE);
                }
            });
            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTransition(STATE_ENTER_PINCODE);
                }
            });
            // Skips showing the dialog while the activity is finishing.
            if (!isFinishing()) {
                mLoginFailDialog.show();
            }
        }

    }

    private void showLoginError(int result) {
        // Unlike the retry dialog, both OK and cancel end the flow with result code 3.
        if (mLoginFailDialog == null) {
            stateTransition(STATE_LOGIN_ERROR);

            final String errString = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

            // The converted code, not the raw result, becomes the detail extra.
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(errString);
            mLoginFailDialog.setPositiveButton(getResources()
                    .getString(R_string("com_ralverio_companionutil_msg_ok")), new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishResult(3, mErrorDetail);
                }
            });
            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finishResult(3, mErrorDetail);
                }
            });
            if (!isFinishing()) {
                mLoginFailDialog.show();
            }
        }
    }

    private boolean isValidInputText(String string) {
        // Only the length is checked, not which characters are used: "1234567" fails, and any 8
        // characters, such as "abcdefgh", pass.
        return string != null
                && string.length() == VALID_PINCODE_LENGTH;
    }

    private void finishResult(int resultCode) {
        // Shortcut for results that carry no error detail; the detail is 0.
        finishResult(resultCode, 0);
    }

    private void finishResult(int resultCode, int errorDetail) {
        // Entering TERMINATE here makes the method run at most once; later calls from dialogs, the
        // back key or late results do nothing.
        if (mState != STATE_TERMINATE) {
            CompanionUtilLogUtil.i(TAG, "finishResult");

            stateTransition(STATE_TERMINATE);

            // Only non-OK results close the session here; on RESULT_OK it is not closed.
            if (resultCode != RESULT_OK && mSessionServiceIf != null) {
                // command 5: close the session
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }

            // The result intent always carries KEY_ERROR_DETAIL, even when the detail is 0.
            final Intent data = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
            data.putExtras(bundle);

            setResult(resultCode, data);
            finish();
        }

    }

    // ///////////////////////////////////////////////
    // Nested Class
    // ///////////////////////////////////////////////

    private static class MyHandler extends Handler {
        /**
         * A weak reference, so messages waiting in the queue do not keep a finished activity
         * alive.
         */
        private final WeakReference<CompanionUtilPinCodeActivity> mActivity;

        public MyHandler(CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPinCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            CompanionUtilLogUtil.i(TAG, "what[" + message.what + "]");
            final CompanionUtilPinCodeActivity activity = mActivity.get();

            // Once the activity is gone or the service interface is cleared, every message is
            // dropped, including timeouts and spinner ticks.
            if ((activity != null) && (activity.mSessionServiceIf != null)) {
                switch (message.what) {
                    case MSG_PROGRESS_TIMER:
                        activity.rotateProcessingImage();
                        break;

                    case MSG_RESULT_LOGIN:
                        activity.onLoginResult(message.obj);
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
    }

    /**
     * Submits on any IME action other than IME_NULL, or on an Enter key event even with IME_NULL;
     * returning true consumes the action.
     */
    private class PincodeEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean ret = false;
            final StringBuilder stringBuilder = new StringBuilder("onEditorAction:")
                    .append("actionId = ").append(actionId)
                    .append(" event = ").append((event == null) ? "null" : event);
            CompanionUtilLogUtil.d(TAG, stringBuilder.toString());
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId != EditorInfo.IME_NULL) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");
                onInputTextDone();
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Only afterTextChanged does work: it keeps mInputPincode and the send button in step with the
     * field.
     */
    private class PincodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());
            // For example, typing the eighth character enables the button, and deleting one
            // disables it again.
            mInputPincode = s.toString();
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setAlpha(ALPHA_ENABLE);
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setAlpha(ALPHA_DISABLE);
                mButtonDone.setEnabled(false);
            }
        }
    }

    /**
     * Pixel threshold that onSoftKeyShown compares against the space it computes.
     */
    private static final int KEYBOARD_HEIGHT_MINIMUM = 120;

    /**
     * Passed to the PIN container by setMyOnSoftKeyShownListener; it moves the message area's top
     * padding when the layout reports a keyboard height.
     */
    private CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener
            = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {

        @Override
        public void onSoftKeyShown(int keyboardHeight) {
            if (mState == STATE_ENTER_PINCODE) {

                final float scale = getResources().getDisplayMetrics().density;

                final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                final Display disp = manager.getDefaultDisplay();
                final Point p = new Point();
                disp.getSize(p);
                final int displayHeight = p.y;

                final Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                final int statusBarHeight = frame.top;

                // A 44 dp header in pixels; at density 2.0 this is 88.
                int headerHeight = (int) (44 * scale);

                // For example, display 1920, status bar 50, keyboardHeight 800 and header 88 give
                // 982, which is above 120, so the padding is adjusted.
                int keyboardHeightLocal = displayHeight - statusBarHeight - keyboardHeight - headerHeight;
                boolean softKeyOn = keyboardHeightLocal > KEYBOARD_HEIGHT_MINIMUM;

                if (softKeyOn) {
                    final LinearLayout linearLayout;
                    linearLayout = (LinearLayout) findViewById(R_id("com_ralverio_companionutil_id_pincode_message_linear_layout"));

                    // The variable is reused for the message layout's height. If that is 700 and
                    // keyboardHeight is 600, the top padding becomes 600 - 700 = -100, and the
                    // other sides keep their padding.
                    keyboardHeightLocal = linearLayout.getHeight();
                    if (keyboardHeightLocal > keyboardHeight) {
                        int pad_left = linearLayout.getPaddingLeft();
                        int pad_right = linearLayout.getPaddingRight();
                        int pad_down = linearLayout.getPaddingBottom();
                        int pad_top = keyboardHeight - keyboardHeightLocal;
                        linearLayout.setPadding(pad_left, pad_top, pad_right, pad_down);
                    } else {
                        // Otherwise all four paddings are reset to 0, including left, right and
                        // bottom.
                        linearLayout.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }
    };

}
