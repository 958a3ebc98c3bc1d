/*
 * Binds to the session service, checks that a session is alive and asks the console to open its
 * keyboard. The console's text then fills a one-line EditText, and each local edit goes back as a
 * change-strings packet. Service results arrive through onResultReady on the session's thread and
 * are replayed on the main thread, where the view lives. mSetting marks text the console set, so
 * the watcher doesn't echo it back. finishResult ends the screen once, with the first error code
 * it is given.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Types into the console's keyboard: opens it (OSK start), sends each change of the text, and
 * enters it on the "done" key. Finishes with a "RemoteOskData": error -1 when the text was
 * entered or the console closed its keyboard, 0 on back, 3 when the session is gone.
 */
public class CompanionUtilRemoteOskActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = CompanionUtilRemoteOskActivity.class.getSimpleName();

	private ICompanionUtilSessionService mSessionServiceIf = null;
	private boolean mIsBound = false;
	private EditText mEditText;
	/**
	 * True only while onResultReady writes the console's text into the field. afterTextChanged
	 * skips sending then, so the console's own change doesn't bounce back to it.
	 */
	private boolean mSetting = false;
	/**
	 * Posts session callbacks to the main thread, since views may only be touched there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditText = new EditText(this);
		mEditText.setSingleLine(true);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing is sent before the service connects or after it disconnects, and edits
				// made by onResultReady are not echoed.
				if (!mSetting && mSessionServiceIf != null) {
					try {
						mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CHANGE_STRING, new CompanionUtilPacketOSKChangeStrings(s.toString()));
					} catch (CompanionUtilPacketCreateException e) {
						// An over-long text is only logged; that edit is not sent.
						CompanionUtilLogUtil.w(TAG, "text too long: " + e.getMessage());
					}
				}
			}
		});
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done key is handled, and only while connected; returning false leaves
				// other actions to their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE && mSessionServiceIf != null) {
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, new CompanionUtilPacketOSKControl(CompanionUtilPacketOSKControl.OPTION_ENTER));
					// The result is set without waiting for the console. A later OSK control
					// callback then returns at finishResult's isFinishing check.
					finishResult(-1);
					return true;
				}
				return false;
			}
		});
		setContentView(mEditText);
		// bindService's return is kept so that onDestroy unbinds only a connection that was made.
		mIsBound = bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before unbinding stops the service from calling back into a destroyed
		// activity.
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
	public void onBackPressed() {
		// Closes the console's keyboard without entering. super is not called, because
		// finishResult sets the result and finishes.
		if (mSessionServiceIf != null) {
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, new CompanionUtilPacketOSKControl(CompanionUtilPacketOSKControl.OPTION_CLOSE));
		}
		finishResult(0);
	}

	/**
	 * Called on the session's thread; handled on the main thread.
	 */
	@Override
	public void onResultReady(final int command, final Object result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (command) {
				case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING:
				case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING: {
					// An init result carries the text in an OSK start result and a change carries
					// it in a change-strings packet; instanceof picks the getter.
					String text = result instanceof CompanionUtilPacketOSKStartResult
							? ((CompanionUtilPacketOSKStartResult) result).getText()
							: ((CompanionUtilPacketOSKChangeStrings) result).getText();
					mSetting = true;
					mEditText.setText(text);
					// Moves the caret to the end of the new text; for "abc" it sits at 3.
					mEditText.setSelection(mEditText.getText().length());
					mSetting = false;
					break;
				}
				// The console entered the text or closed its keyboard itself, so this screen ends
				// with -1.
				case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL:
					finishResult(-1);
					break;
				case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
					finishResult(3);
					break;
				default:
					break;
				}
			}
		});
	}

	private void finishResult(int error) {
		// A second call returns here, so the first result stands. An example is the done key
		// followed by the session's close.
		if (isFinishing()) {
			return;
		}
		CompanionUtilRemoteOskData data = new CompanionUtilRemoteOskData();
		data.setError(error);
		Intent intent = new Intent();
		intent.putExtra("RemoteOskData", data);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			// Registering first means the OSK start result that follows reaches this activity.
			mSessionServiceIf.registerCallback(CompanionUtilRemoteOskActivity.this);
			// An empty answer to the alive command means there is no session to type into. The
			// screen then ends with 3, and no keyboard is opened.
			if (mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null).length == 0) {
				finishResult(3);
				return;
			}
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_START, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The listeners check this field, so they stop sending once the service is gone.
			mSessionServiceIf = null;
		}
	};
}
