/*
 * Runs a sign-in screen as an abstract activity base, which a subclass extends. onCreate sets up
 * the shared OAuth client, normalizes the request code and binds to CompanionUtilSessionService.
 * Sign-in starts only once the service connects. OAuth results arrive in mSigninCallback or
 * mSigninExceptionCallback, and a good token is handed to AccountLoadTask, which fetches the
 * account off the UI thread and stores token, digest and account before finishing with RESULT_OK.
 * Failures record a code in mPsnError and go through onErrorOccurred, whose dialog ends the
 * activity. mMode tracks the phase, and results reach the caller through finishResult.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.conn.ConnectTimeoutException;

/** サインイン描画ベースActivity */
public abstract class CompanionUtilSigninBaseActivity extends CompanionUtilBaseActivity implements
		ICompanionUtilSessionServiceCallback {
	private final static String TAG = CompanionUtilSigninBaseActivity.class.getSimpleName();
	/**
	 * Fixed codes stored in mPsnError when no server status is available: the NPAM group is set by
	 * the two sign-in callbacks, and the host, network and unknown group by AccountLoadTask's
	 * exception handlers.
	 */
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NPAM_NAME_NOT_FOUND_EXCEPTION = 0x80F80D01;	
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NPAM_SECURITY_EXCEPTION = 0x80F80D02;
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NPAM_AUTHENTICATOR_EXCEPTION = 0x80F80D03;	
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NPAM_IOEXCEPTION = 0x80F80D04;
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NPAM_OTHER_EXCEPTION = 0x80F80D05;
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_FIND_HOST = 0x80F80807;
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_CONNECT_TO_HOST = 0x80F80806;	
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_DISCONNECTED = 0x80F80805;
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT = 0x80F80804;	
	private final static int SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN = 0x80F80901;	
	protected final static int PROGRESS_TIMER = 40;
	/**
	 * Added to mDegree on every rotateProgressImage call, so 30 calls make one full turn.
	 */
	private final static int PROGRESS_ROTATE_DEGREE = 12;
	/**
	 * Refers to the shared CompanionUtilOAuthClient.INSTANCE, which onCreate sets up again for
	 * each activity.
	 */
	protected CompanionUtilOAuthClient mOAuthClient;	
	private CompanionUtilAccountClient mAccountClient;
	/**
	 * Non-null only between onServiceConnected and terminate or onServiceDisconnected;
	 * doSigninAsAnotherUserProcess skips the force close while it is null.
	 */
	private ICompanionUtilSessionService mSessionServiceIf;	
	/**
	 * Holds what bindService returned, so unbindService runs only for a binding that was made.
	 */
	private boolean mIsBound = false;
	private AccountLoadTask mAccountLoadTask;	
	/**
	 * At most one error dialog exists: onErrorOccurred ignores new errors while this is set.
	 */
	private CompanionUtilAlertDialog mFailDialog;	
	/**
	 * The phase chosen here decides the error detail code in getErrorDetail, and whether terminate
	 * cancels a running OAuth.
	 */
	enum Mode {
		/** 未設定 */
		UNKNOWN,
		/** OAuth中 */
		OAUTH,
		/** OAuth完了後、ログイン */
		LOGIN
	};
	Mode mMode = Mode.UNKNOWN;
	/** リクエストコード */
	protected int mRequestCode = 0;
	
	/**
	 * Keeps growing by 12 with no wrap to 360; postRotate accepts any angle.
	 */
	private float mDegree = 0;
	
	/**
	 * Last recorded error code, 0 if none. AccountLoadTask writes it on its background thread, and
	 * AsyncTask makes that write visible to onPostExecute on the UI thread.
	 */
	private int mPsnError = 0;
	
	/**
	 * ProgressのImageをローテートする
	 */
	protected void rotateProgressImage(){
		
		// Does nothing if the current layout has no loading image view.
		ImageView img = (ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
			
		if(img != null){	
				
			//表示してる大きさで画像サイズ取得
			Bitmap bitmapRes = BitmapFactory.decodeResource(getResources(), R_drawable("com_ralverio_companionutil_drawable_phone_loading"));
			
			// The rotation pivots on the bitmap centre, and the scale maps bitmap pixels onto the
			// view's laid-out size.
			int bw = bitmapRes.getWidth();
			int bh = bitmapRes.getHeight();
			
			float iw = img.getWidth();
			float ih = img.getHeight();
			
			Matrix matrix = new Matrix();
			// The bitmap is rotated first and scaled after; e.g. a 48x48 bitmap in a 96x96 view
			// turns about (24,24), then scales by 2.
			matrix.postRotate(mDegree, bw/2, bh/2);
			matrix.postScale(iw/bw, ih/bh);
	
			// Advances the angle for the next frame, so each call draws 12 degrees further on.
			mDegree = mDegree + PROGRESS_ROTATE_DEGREE;

			// The view only applies setImageMatrix under ScaleType.MATRIX.
			img.setScaleType(ScaleType.MATRIX);
			img.setImageMatrix(matrix);
		}
		
	}
	
	
	/**
	 * 初期化処理
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only works before content is added to the window, so it comes ahead
		// of any content a subclass sets.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CompanionUtilStoreInitialInfo storeInit = CompanionUtilStoreInitialInfo.getInstance();
		boolean signinType = storeInit.getSigninType();
		CompanionUtilNpConfig config = new CompanionUtilNpConfig();
		String npName = config.getNpName(this);		
		mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
		mOAuthClient.setup(this, npName, signinType);
		mAccountClient = new CompanionUtilAccountClient(config.getNpName(this));
		// Normalizes the code: the transparent variant and unknown values become REQUEST_SIGNIN.
		// Afterwards mRequestCode is only ever REQUEST_SIGNIN or REQUEST_SIGNIN_AS_ANOTHER_USER.
		mRequestCode = getIntent().getIntExtra("request_code", CompanionUtilManager.REQUEST_SIGNIN);
		switch (mRequestCode) {
		case CompanionUtilManager.REQUEST_SIGNIN:
		case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
			break;
		case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
			break;
		default:
			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
			break;
		}
		// An intent that carries a data URI is returned at once as canceled with detail
		// 0x80F80901, and no service is bound.
		Uri dataUri = getIntent().getData();
		if (dataUri == null) {
			Intent intent = new Intent(this, CompanionUtilSessionService.class);
			// Sign-in does not start here; it starts in mConnection.onServiceConnected once the
			// binding is live.
			mIsBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
		} else {
			finishResult(Activity.RESULT_CANCELED, 0x80F80901, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When finishing, releasing here frees the task, the dialog and the binding without
		// waiting for onDestroy, which may come later.
		if (isFinishing()) {
			terminate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		terminate();
	}

	@Override
	protected void onNewIntent(Intent recv) {
		// Only logged: the request code and data URI are not read again from a new intent.
		CompanionUtilLogUtil.v(TAG, "onNewIntent called");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		boolean ret = false;
		// A back key-down ends the activity as a cancel, with detail and error code 0, and is not
		// passed to super.
		if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 戻るボタン操作はキャンセルとして終了
			finishResult(Activity.RESULT_CANCELED, 0, 0);
		} else {
			ret = super.dispatchKeyEvent(ev);
		}
		return ret;
	}

	@Override
	public void onResultReady(int command, Object result) {
		// Service results are only logged here.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
	}

	/**
	 * エラー詳細を判定し、種別を設定します。
	 * 
	 * @return エラー詳細
	 */
	int getErrorDetail() {
		int detail;
		// LOGIN, the account-fetch phase, gives 0x80F80B01. OAUTH and UNKNOWN both give
		// 0x80F80A01. The dialog reads it when it is closed, so the phase at that moment decides.
		switch (mMode) {
		case LOGIN:
			detail = 0x80F80B01;
			break;
		case OAUTH:
			detail = 0x80F80A01;
			break;
		default:
			detail = 0x80F80A01;
			break;
		}
		return detail;
	}
	
	/**
	 * PSNのエラーを設定する
	 * @param result 結果クラス
	 */
	void setPsnError(CompanionUtilNpAccountManagerResult result) {
		
		int reasonCode = result.getReasonCode();
		/** HTTPステータス */
		int httpCode = result.getVersaErrorHttpStatusCode();
		/** エラーコード */
		int errorCode = result.getVersaErrorCode();


		// サーバエラーチェック
		switch (httpCode/100*100) {
		// httpCode/100*100 truncates to the status class, e.g. 404 becomes 400 and 503 becomes
		// 500. Codes 100 to 599 are converted from the server error code; anything else, such as
		// 0, 99 or 600, keeps the result's reason code.
		case 100:				
		case 200:
		case 300:
		case 400:
		case 500:
			setPsnError(httpCode, errorCode);
			break;
		default:
			mPsnError = reasonCode;			
			break;
		}

		
	}

	/**
	 * PSNエラーを設定する
	 * @param httpCode　HTTPステータス
	 * @param errorCode　エラーコード
	 */
	void setPsnError(int httpCode, int errorCode) {
		
		// Combines the server error code with the HTTP status; AccountLoadTask uses it for login
		// response errors as well.
		mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(errorCode, httpCode);
				
	}
	/**
	 * PSNエラーを一律に設定する
	 * @param psnError 定数のエラー
	 */
	void setPsnError(int psnError) {
		mPsnError = psnError;
	}
	/**
	 * PSNのエラーコードを返す
	 * @return 　エラーコード
	 */
	int getPsnError() {
		return mPsnError;
	}
	/**
	 * 終了処理を行います。
	 */
	private void terminate() {
		// Everything here is released only while the service is connected, and the binding only
		// while it is held, so a second call from onDestroy after onPause has already run does
		// nothing, and unbindService is never called twice.
		if (mSessionServiceIf != null) {
			if (mAccountLoadTask != null) {
				// cancel(true) may interrupt the background fetch, and a cancelled task runs
				// onCancelled instead of onPostExecute, so no result or dialog follows.
				mAccountLoadTask.cancel(true);
				mAccountLoadTask = null;
			}
			if (mFailDialog != null) {
				mFailDialog.dismiss();
				mFailDialog = null;
			}
			if (mMode == Mode.OAUTH) {
				// Only an OAuth still in progress is cancelled; in LOGIN mode the task cancel
				// above covers the work.
				mOAuthClient.cancel();
			}
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * エラー発生時に呼び出されます。
	 */
	protected void onErrorOccurred() {
		String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"));
		msg += "\n";
		// Appends the code as eight lowercase hex digits, e.g. mPsnError 255 gives "(C-000000ff)".
		// Negative ints print in two's complement.
		msg += "(C-" + String.format("%08x", this.getPsnError()) + ")";
		onErrorOccurred(msg);
	}

	/**
	 * エラー発生時に呼び出されます。
	 * @param msg 表示メッセージ
	 */
	protected void onErrorOccurred(String msg) {
		// While a dialog is showing, later errors are dropped. mPsnError can still be overwritten
		// and is read only when the dialog closes.
		if (mFailDialog == null) {			
			mFailDialog = new CompanionUtilAlertDialog(CompanionUtilSigninBaseActivity.this);
			mFailDialog.setMessage(msg);
			mFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
					new View.OnClickListener() {
						public void onClick(View view) {
							mFailDialog.dismiss();
							mFailDialog = null;
							// Result 3 goes to setResult and is also the SigninData error.
							finishResult(3, getErrorDetail(), getPsnError());
						}
					});
			mFailDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mFailDialog.dismiss();
					mFailDialog = null;
					finishResult(3, getErrorDetail(), getPsnError());
				}
			});
			// A dialog built while finishing is never shown; it stays in mFailDialog until
			// terminate dismisses it.
			if(!isFinishing()) mFailDialog.show();
		}
	}

	/**
	 * 結果を呼出元に通知して終了
	 * @param result 結果
	 * @param detail エラー詳細
	 * @param psnError PSNエラーコード
	 */
	void finishResult(int result, int detail, int psnError) {
		CompanionUtilLogUtil.i(TAG, "finishResult");
		// The result code is both the activity result and the SigninData error, e.g.
		// RESULT_CANCELED (0) with detail 0 for a back press.
		Intent intent = new Intent();
		CompanionUtilSigninData data = new CompanionUtilSigninData();
		data.setError(result);
		data.setDetailError(detail);
		data.setPsnError(psnError);
		intent.putExtra("SigninData", data);
		setResult(result, intent);
		// finish leads to onPause with isFinishing true, so terminate releases everything.
		finish();
	}

	/**
	 * サインイン処理を開始します。
	 */
	protected void doSigninProcess() {
		// Set before signin so that terminate cancels it, and so errors from here report the OAUTH
		// detail.
		mMode = Mode.OAUTH;
		mOAuthClient.signin(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(), 
				mSigninCallback,
				mSigninExceptionCallback);
	}

	/**
	 * 別ユーザーでのサインイン処理を開始します。
	 */
	protected void doSigninAsAnotherUserProcess() {
		if (mSessionServiceIf != null) {
			CompanionUtilLogUtil.d(TAG, "doSignin SERVICE_COMMAND_FORCE_CLOSE");
			// A forced close is sent only while connected; the clearing below always runs.
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
		}
		// アカウント切り替え前にユーザ情報をクリアにする
		CompanionUtilStoreToken.getInstance().clear();
		CompanionUtilStoreAccount.getInstance().clear();
		CompanionUtilOAuthClient.clearDigest(getApplicationContext());
		mMode = Mode.OAUTH;
		mOAuthClient.signinWithAnotherUser(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(), 				
				mSigninCallback, 
				mSigninExceptionCallback);
	}

	/** 認可直後の処理 */
	private void doAfterSignin(CompanionUtilOAuthToken token) {
		// Switching to LOGIN first means later failures report the LOGIN detail, and terminate no
		// longer cancels OAuth.
		mMode = Mode.LOGIN;
		mAccountLoadTask = new AccountLoadTask();
		mAccountLoadTask.execute(token);
	}

	/**
	 * 処理を開始します。
	 */
	protected void doSignin() {
		// Choosing the flow by mRequestCode lets the callbacks below set it to
		// REQUEST_SIGNIN_AS_ANOTHER_USER and switch flows.
		try {
			if (mRequestCode == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER) {
				doSigninAsAnotherUserProcess();
			} else {
				doSigninProcess();
			}
		} catch (ActivityNotFoundException e) {
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
			// エラーコードが不明のため、０を設定
			setPsnError(0);
			// No code is known here, so the dialog shows "(C-00000000)".
			onErrorOccurred();
		}
	}

	/**
	 * 認可のコールバック処理です。 認可失敗の場合はエラー表示します
	 */
	protected AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
		// Checks run in this order: finishing, then canceled, then record the error, then service
		// gone, maintenance, UI needed, failed, and last success. setPsnError runs even on
		// success, but the success paths return without reading it.
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// 終了中は何もしない
				if (isFinishing()) {
					// Returns from inside the try, so no dialog is shown while the activity is
					// finishing.
					return;
				}
				CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
				result.parse(future);
				if (result.isCanceled()) {
					// ユーザキャンセル
					finishResult(Activity.RESULT_CANCELED, 0, 0);
					return;
				} else {			
					
					// エラー情報設定
					setPsnError(result);
					// サービス終了
					if (result.isServiceGone()) {
						String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
						onErrorOccurred(msg);		
						return;
						// メンテナンス中
					} else if (result.isMaintenance()) {
						String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
						onErrorOccurred(msg);
						return;
					} else {
						if (result.getHasIntent()) {
							CompanionUtilLogUtil.w(TAG, "need to signin with UI");
							// Restarts the same signin, which delivers again to this callback.
							doSigninProcess();
							return;
						} else if (result.isFailed()) {
							// A failed result falls out of the try to onErrorOccurred below, with
							// the code recorded earlier.
							CompanionUtilLogUtil.w(TAG, "signin failed:" + result.toString());
						} else {
							// 認可成功
							CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
							token.accessToken = result.getAccessToken();
							token.expirationDate = result.getExpirationDate();
							token.digest = result.getDigest();
							// digestが一致しない場合は別ユーザーでサインイン
							if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
				
								doAfterSignin(token);
								return;
							}else{
								// A digest mismatch starts the other-user flow: stored token,
								// account and digest are cleared and OAuth reruns with these same
								// callbacks.
								mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
								doSigninAsAnotherUserProcess();								
								return;
							}
								
						}
					}
				}
			} catch (AuthenticatorException e) {				
				CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				// エラーコード設定
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NPAM_AUTHENTICATOR_EXCEPTION);				
			} catch (IOException e) {
				CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				// エラーコード設定
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NPAM_IOEXCEPTION);				
			}
			// Reached only for a failed result or for the two caught exceptions; every other path
			// returns earlier.
			onErrorOccurred();
		}
	};

	/**
	 * 認可のコールバック処理です。(例外発生時) 認可失敗の場合はエラー表示します
	 */
	protected CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {

		// Maps the exception type to a fixed code. Any type other than the two checked, including
		// null, gives the OTHER code.
		public void callbackCall(Exception thrown) {
			// エラーコード設定
			int error = 0;
			if (thrown instanceof PackageManager.NameNotFoundException) {
				error = SCE_COMPANION_UTIL_PSN_ERROR_NPAM_NAME_NOT_FOUND_EXCEPTION;
			} else if (thrown instanceof SecurityException) {
				error = SCE_COMPANION_UTIL_PSN_ERROR_NPAM_SECURITY_EXCEPTION;				
			} else {
				error = SCE_COMPANION_UTIL_PSN_ERROR_NPAM_OTHER_EXCEPTION;
			}
			setPsnError(error);
			onErrorOccurred();
		}
	};

	/**
	 * アカウント取得と保存を行うためのTaskです。
	 */
	private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
		private final String TAG = AccountLoadTask.class.getSimpleName();
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask orders.
		 */
		private CompanionUtilOAuthToken token;

		/**
		 * アカウント取得と保存を行います。
		 */
		@Override
		protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params) {
			CompanionUtilLogUtil.i(TAG, "doInBackground");
			try {
				// doAfterSignin passes exactly one token.
				token = params[0];
				return mAccountClient.getAccount(token.accessToken);
			} catch (UnknownHostException e) {
				// Each network failure gets its own code; the generic IOException is caught last,
				// so these handlers take precedence.
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_FIND_HOST);				
			} catch (SocketException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_CONNECT_TO_HOST);				
			} catch (ConnectionClosedException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_DISCONNECTED);				
			} catch (ConnectTimeoutException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT);				
			} catch (SocketTimeoutException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT);
			} catch (CompanionUtilHttpResponseLoginException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				// Login errors carry an HTTP status and server code, combined as in
				// setPsnError(result).
				setPsnError(e.getStatusCode(), e.getErrorCode());				
			} catch (IOException e) {
				CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
				setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN);				
			}
			// Every failure returns null with mPsnError set; onPostExecute treats null as an
			// error.
			return null;
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after terminate cancels the task, so nothing else
			// happens.
			CompanionUtilLogUtil.i(TAG, "onCancelled");
		}

		/**
		 * アカウント取得後、Userログイン済とみなしStoreインスタンスを更新し呼び出し元に通知する
		 * 取得失敗時は、エラー表示する。
		 */
		@Override
		protected void onPostExecute(CompanionUtilAccount account) {
			CompanionUtilLogUtil.i(TAG, "onPostExecute:" + account);
			if (account == null) {
				// アカウント取得失敗
				onErrorOccurred();
			} else {
				CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
				CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
				// 二重サインインチェック
				if (storeAccount.getAccountId() != null && !storeAccount.getAccountId().equals(account.mAccountId)) {
					// 二重サインイン検出
					mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
					// A different stored account id means another user signed in, so the stored
					// one is not overwritten. A null or equal id goes to the else branch.
					doSigninAsAnotherUserProcess();
				} else {
					// アカウント取得成功後に、 Store,Tokenに値の設定
					storeToken.setToken(token);
					// ユーザ情報更新時にdigest値も保持
					CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
					// Saved in order: token, then digest, then account, and only then is RESULT_OK
					// returned.
					storeAccount.setAccount(account);
					finishResult(Activity.RESULT_OK, 0, 0);
				}
			}
		}
	}

	/** 認可セッションコネクション */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			// The cast assumes the binder is the service's local SessionServiceBinder.
			CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) service;
			mSessionServiceIf = binder.getService();
			// If no service interface is returned, the error is only logged and sign-in is not
			// started.
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				// The activity registers before doSignin, so service results reach onResultReady.
				mSessionServiceIf.registerCallback(CompanionUtilSigninBaseActivity.this);
				doSignin();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Only the interface is dropped here; mIsBound stays true, so terminate still unbinds.
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilSigninBaseActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

}
