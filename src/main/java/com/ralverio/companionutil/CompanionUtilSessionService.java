/*
 * Runs a bound Android service that owns one session connection to a discovered server and passes
 * everything that session reports on to registered callbacks. Clients bind, get the service object
 * through the binder, register callbacks and drive it with integer codes through serviceCommand.
 * Session, discovery and account-manager events come back through the interface methods here and
 * fan out through broadCast as (code, object) pairs. Binding calls initialize and unbinding calls
 * terminate, which undoes that setup and clears the shared stores. While a session runs, a
 * 30-second repeating alarm, a 600-second disconnect alarm and a 10-second foreground poll
 * together close the session once the app stays out of the foreground.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.ICompanionUtilNpAccountManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * REMOTE PLAYセッション通信サービス
 *
 */
public class CompanionUtilSessionService extends Service implements ICompanionUtilSessionCallback, ICompanionUtilSessionService, ICompanionUtilDiscoveryCallback{

	/**
	 * Polls on a pool thread every 10 seconds while mIsRunning is true; each poll goes through
	 * publishProgress, so the process check and setAppForeground run on the main thread. Stopping
	 * needs both setRunning(false) and cancel(true): the flag ends the loop and the cancel
	 * interrupts the sleep.
	 */
	private class ApplicationForegroundCheckTask extends AsyncTask<Void, String, String> {

		/**
		 * コンストラクタ
		 */
		public ApplicationForegroundCheckTask() {
		}

		/**
		 * Starts false, so a task executed without setRunning(true) returns at once.
		 */
		private boolean mIsRunning = false;

		/**
		 * バックグランド処理
		 *
		 * @return 処理結果
		 */
		@Override
		protected String doInBackground(Void... params) {

			CompanionUtilLogUtil.d(TAG, "doInBackground start");

			while (mIsRunning) {

				publishProgress("");

				try {
					// The foreground flag can lag the real state by up to this 10-second interval.
					Thread.sleep(10000);
				} catch (Exception e) {
					// An interrupt from cancel(true) lands here; the loop then rechecks
					// mIsRunning, which the canceller has already cleared.
					CompanionUtilLogUtil.e(TAG, String.valueOf(e.getClass())+" : "+e.getCause());
				}
			}

			CompanionUtilLogUtil.d(TAG, "doInBackground end");
			return null;
		}

		/**
		 * 処理中
		 *
		 * @param values 更新
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// Runs on the main thread, so the ActivityManager query and the flag write happen
			// there rather than on the pool thread.
			setAppForeground(isApplicationActive());
		}

		/**
		 * 処理終了
		 *
		 * @param result バックグランド処理結果
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			CompanionUtilLogUtil.d(TAG, "onPostExecute");
		}

		public void setRunning(boolean _running) {
			mIsRunning = _running;
		}

		/**
		 * Scans running processes for one whose name equals this package and counts only
		 * IMPORTANCE_FOREGROUND as active; a matching process at any other importance gives false.
		 * A null list or a thrown exception gives true, which keeps the disconnect alarm from
		 * closing the session on an unknown state.
		 */
		private boolean isApplicationActive() {
			CompanionUtilLogUtil.d(TAG, "isApplicationActive");
			boolean active = false;
			try {
				ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				if (appProcesses != null) {
					String packageName = getPackageName();// コンテキストからパッケージ名を取得
					for (RunningAppProcessInfo appProcess : appProcesses) {
						if (appProcess.processName.equals(packageName)) {// アプリのパッケージ名をリストから判定
							CompanionUtilLogUtil.d(TAG, "isApplicationActive:true:importance = " + appProcess.importance);
							if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								CompanionUtilLogUtil.d(TAG, "isApplicationActive:true");
								active = true;
								break;
							}
						}
					}
				} else {
					CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[appProcesses is null]");

					// appProcessesがnullの場合は、trueにしておく
					active = true;
				}
			} catch (Exception e) {
				CompanionUtilLogUtil.e(TAG, String.valueOf(e.getClass())+" : "+e.getCause());
				// Exceptionの場合は、trueにしておく
				active = true;
				CompanionUtilLogUtil.w(TAG, "isApplicationActive:"+active+"[unknown]");
			}
			return active;
		}
	}

	/**
	 * getService hands the caller this service object directly, so commands and callbacks run in
	 * the same process.
	 */
	public class SessionServiceBinder extends Binder {
		ICompanionUtilSessionService getService() {
			return CompanionUtilSessionService.this;
		}
	}

	/**
	 * ログ用タグ
	 */
	private static final String TAG = CompanionUtilSessionService.class.getSimpleName();

    /**
     * Intentに付加するシステムコンパニオンフラグ
     */
    static final String KEY_IS_SYSTEM_COMPANION = "KEY_IS_SYSTEM_COMPANION";

	/**
	 * サービスの戻り値
	 */
	static final int SERVICE_RESULT_OK          = 0;
	static final int SERVICE_RESULT_NG          = 1;

	/**
	 * コマンド
	 */
	static final int SERVICE_COMMAND_SESSION_ALIVE  = 0;
	/**
	 * Command codes are listed out of numeric order; as case labels in serviceCommand each value
	 * must stay unique.
	 */
	static final int SERVICE_COMMAND_SET_SERVERDATA = 1;
	static final int SERVICE_COMMAND_GET_SERVERDATA = 2;
	static final int SERVICE_COMMAND_LOGIN          = 3;
	static final int SERVICE_COMMAND_CLOSE          = 4;
	static final int SERVICE_COMMAND_FORCE_CLOSE    = 5;
	static final int SERVICE_COMMAND_BUFFER_SIZE_REQUEST = 6;
	static final int SERVICE_COMMAND_PHOTO_SHOT          = 7;
	static final int SERVICE_COMMAND_GAME_BOOT           = 8;
	static final int SERVICE_COMMAND_GAME_BOOT2          = 24;
	static final int SERVICE_COMMAND_GAME_BOOT_RESET     = 16;
	static final int SERVICE_COMMAND_SET_GAME_STATUS     = 9;
	static final int SERVICE_COMMAND_GET_GAME_STATUS     = 10;
	static final int SERVICE_COMMAND_OSK_START           = 11;
	static final int SERVICE_COMMAND_OSK_CHANGE_STRING   = 12;
	static final int SERVICE_COMMAND_OSK_CONTROL         = 13;
	static final int SERVICE_COMMAND_OSK_SYNC            = 14;
	static final int SERVICE_COMMAND_STANDBY             = 17;
	static final int SERVICE_COMMAND_STANDBY_RESET		 = 18;
	static final int SERVICE_COMMAND_RC_STATUS			 = 19;
	static final int SERVICE_COMMAND_SET_TITLE_ID        = 15;
	static final int SERVICE_COMMAND_LOGOUT              = 23;
	static final int SERVICE_COMMAND_START_DISCOVERY     = 21;
	static final int SERVICE_COMMAND_STOP_DISCOVERY      = 22;
    static final int SERVICE_COMMAND_GET_TITLE_ID        = 25;
	static final int SERVICE_COMMAND_RETRY_LOGIN         = 20;
	static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY=26;
	static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY=27;
	static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY=28;
    static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 29;
    static final int SERVICE_COMMAND_SEND_CLIENT_STATUS  = 30;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST = 31;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_EVENT = 32;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT = 33;
    static final int SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE = 34;

	/**
	 * コールバック
	 */
	static final int CALLBACK_RESULT_LOGIN          = 0;
	/**
	 * Event codes passed by broadCast as the first argument of onResultReady; the second
	 * argument's type depends on the code, e.g. a packet result, a server record, a String, a
	 * Boolean or null.
	 */
	static final int CALLBACK_RESULT_BOOT           = 1;
	static final int CALLBACK_RESULT_OSK_INIT_STRING= 2;
	static final int CALLBACK_RESULT_OSK_CHANGE_STRING = 3;
	static final int CALLBACK_RESULT_OSK_CONTROL    = 4;
	static final int CALLBACK_RESULT_STANDBY        = 5;
	static final int CALLBACK_RESULT_HTTPD_STATUS   = 6;
	static final int CALLBACK_RESULT_SCREEN_STATUS  = 7;
	static final int CALLBACK_RESULT_SOCKET_CLOSE   = 8;
	static final int CALLBACK_RESULT_ADD_SERVER               = 9;
	static final int CALLBACK_RESULT_DELETE_SERVER            = 10;
	static final int CALLBACK_RESULT_CHANGE_SERVER            = 11;
	static final int CALLBACK_RESULT_LOGOUT                   = 12;
	static final int CALLBACK_RESULT_BOOT2                    = 13;
	static final int CALLBACK_RESULT_ANONYMOUS_DISCOVERY=14;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT = 15;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT = 16;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF = 17;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_EVENT = 18;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_AIR = 19;
    static final int CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED = 20;

	/**
	 * ゲームブート状態
	 */
	static final int STATUS_GAME_NO_BOOT      = 0;
	/**
	 * Values of mGameBootStatus; every session stop resets it to STATUS_GAME_NO_BOOT.
	 */
	static final int STATUS_GAME_ALREADY_BOOT = 1;

	/**
	 * コールバック登録リスト
	 */
	private final ArrayList<ICompanionUtilSessionServiceCallback> mCallbackList = new ArrayList<ICompanionUtilSessionServiceCallback>();
	/**
	 * サーバー情報
	 */
	private CompanionUtilServerData mServerData;

	/**
	 * RemotePlayセッション通信
	 */
	private CompanionUtilSession mSession = null;

	/**
	 * サーバー発見
	 */
	private CompanionUtilDiscovery mDiscovery = null;

	/**
	 * A second discovery instance used only for the timed anonymous search; its events go to
	 * AnonymousDiscoveryCallback, not to this service's own discovery methods.
	 */
	private CompanionUtilDiscovery mAnonymousDiscovery = null;
	/**
	 * Replaced at each anonymous start and filled by AnonymousDiscoveryCallback until the timer
	 * message broadcasts it.
	 */
	private CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
	/**
	 * MyHandler message code, used both for the 5-second timeout and for the immediate failure
	 * report.
	 */
	static final int MSG_ANONYMOUS_DISCOVERY_TIMER = 768;
	/**
	 * Milliseconds the anonymous search runs before its result is broadcast.
	 */
	private static final int ANONYMOUS_DISCOVERY_TIMER = 5000;

	/**
	 * Wakeup
	 */
	private CompanionUtilWakeup mWakeup = null;

	/**
	 * プロセス情報
	 */
	private boolean mIsGameCompanion = false;
	/**
	 * Set when LOGIN sends a wakeup to a standby server; deleteServer and changeServer act only
	 * while it is true, and they or STOP_DISCOVERY clear it.
	 */
	private boolean mIsWakeup = false;

	/**
	 * ゲームステータス
	 */
	private int mGameBootStatus;

	/**
	 * ゲームブートTitleID
	 */
	private ArrayList<String> mTitleIdList = null;

	/**
	 * Both alarm times are in seconds and are multiplied by 1000 where scheduled, e.g. 600 becomes
	 * a 600000 ms delay.
	 */
	private static final int REPEAT_ALARM_TIME = 30; // 繰り返し判定間隔（秒）
	private static final int DISCONNECT_ALARM_TIME = 600; // 600秒（10分）
	private static final String ACTION_REPEAT_ALARM     = "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
	private static final String ACTION_DISCONNECT_ALARM = "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";
	/**
	 * The current foreground poll; replaced on each startAlarm and set to null by
	 * cancelAppActiveCheckTask.
	 */
	private ApplicationForegroundCheckTask mTask;
	/**
	 * Created in initialize; the anonymous discovery commands post to it, so they need a prior
	 * bind.
	 */
	private MyHandler mMyHandler;

	/**
	 * Wifi接続状態（常時監視）
	 */
	private boolean mWifiConnected = false;

	/**
	 * 各接続ステータス
	 */
	private CompanionUtilStoreToken        mStoreToken;
	private CompanionUtilStoreAccount      mStoreAccount;
	private CompanionUtilStoreInitialInfo  mStoreInitialInfo;
	private CompanionUtilStoreBaseUrl      mStoreBaseUrl;
	private CompanionUtilStoreApplicationInfo mApplicationInfo;
	/**
	 * Filled from httpd status packets; cleared on socket close and in terminate.
	 */
	private CompanionUtilStoreHttpdStatus  mHttpdStatus;
	/**
	 * Holds the last screen status and the comment-viewer on-air flag that serverStatusCallback
	 * compares against.
	 */
	private CompanionUtilStoreScreenStatus mScreenStatus;

	private AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;

	/**
	 * NPアカウント管理
	 */
	private CompanionUtilNpAccountManager mNpAccountManager;

	/**
	 * Guards mIsAppForeground, which the foreground task writes and the alarm receiver reads.
	 */
	private Object mSyncObject = new Object();
	
	/**
	 * Starts false; the first poll runs as soon as the task starts, before its first 10-second
	 * sleep.
	 */
	private boolean mIsAppForeground = false;
	
	/**
	 * AlarmManagerブロードキャスト用
	 */
	private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		// Decides the fate of the session at each alarm. With no live socket it only cancels all
		// alarms. A repeat tick pushes the disconnect deadline 600 seconds forward when the app is
		// foreground and leaves it alone otherwise. When the deadline fires, the session is
		// force-closed unless the app is foreground, in which case the deadline is pushed again.
		// Example: the last foreground tick at 90 s sets the deadline to 690 s; ticks from 120 s
		// on see background and leave it, so the session closes at 690 s.
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (mSession == null || !mSession.isSocketAlive()) {
				cancelAlarm();
				return;
			}
			boolean _isforeground = isAppForeground();

			CompanionUtilLogUtil.d(TAG, "onReceive : " + _isforeground);

			if (intent.getAction().equals(ACTION_REPEAT_ALARM)) {
				CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM time up");
				if (_isforeground) {
					startDisconnectAlarm();
				}
			} else if (intent.getAction().equals(ACTION_DISCONNECT_ALARM)) {
				CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM time up");
				if (_isforeground) {
					startDisconnectAlarm();
				} else {
		            serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				}
			}
		}
	};

	/**
	 * Holds the service weakly, so delayed messages still in the queue do not keep it reachable; a
	 * message arriving after the service is gone is dropped. Built without a looper argument, it
	 * runs on the thread that ran initialize.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CompanionUtilSessionService> mService;

		public MyHandler(CompanionUtilSessionService service) {
			mService = new WeakReference<CompanionUtilSessionService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.d(TAG, "what[" + msg.what + "]");
			CompanionUtilSessionService service = mService.get();

			if (service != null) {
				switch (msg.what) {
				// Ends the anonymous search: stops discovery if the instance still exists and
				// broadcasts whatever result was collected. On the failure path
				// mAnonymousDiscovery may already be null, and only the preset error result goes
				// out.
				case MSG_ANONYMOUS_DISCOVERY_TIMER: {
					if (service.mAnonymousDiscovery != null) {
						service.mAnonymousDiscovery.stopDiscovery();
					}
					service.broadCast(CALLBACK_RESULT_ANONYMOUS_DISCOVERY, service.mAnonymousDiscoveryResult);
					break;
				}
				}
			}
		}
	}
	
	/**
	 * ネットワーク状態変化を取る受信
	 */
	private BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Counts only an active Wi-Fi network in the connected state; no active network, or a
			// non-Wi-Fi one, counts as disconnected. initialize runs the same test to seed
			// mWifiConnected.
			ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			boolean isConnected = false;
			if (networkInfo != null)
			{
				if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
					isConnected = true;
				} else {
					isConnected = false;
				}
			}
			onWifiConnectedChanged(isConnected);
		}
	};

	private ICompanionUtilNpAccountManagerCallback
	mNpAccountManagerCallback = new ICompanionUtilNpAccountManagerCallback() {
		// Acts only while an access token is held: it drops the stored token and account,
		// force-closes the session and sends clients the event name. With no token the event is
		// only logged.
		public void notifyAccountUpdated(CompanionUtilNpAccountManager.EventType _event) {
            boolean isLogined = CompanionUtilStoreToken.getInstance().hasAccessToken();
			CompanionUtilLogUtil.d(TAG, "notifyAccountUpdated:["+isLogined+"]" + _event);
			if (isLogined == true) {
				// ログイン無効化
				CompanionUtilStoreToken.getInstance().clear();
				CompanionUtilStoreAccount.getInstance().clear();
				serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				broadCast(CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED, _event.toString());
			}
		}

		// Compares the digest under key pl1 with the current token's digest; a null bundle or a
		// missing or empty value gives false, so the change is reported.
		private boolean checkMatchDigest(Bundle _bundle)
		{
			boolean result = false;

			if (_bundle != null)
			{
				String chgDigest = _bundle.getString("pl1", "");
				String nowDigest = mStoreToken.getToken().digest;

				CompanionUtilLogUtil.d(TAG,  "[now]:" + nowDigest + " [chg]:" + chgDigest);

				if (!chgDigest.isEmpty() && chgDigest.equals(nowDigest))
				{
					result = true;
				}
			}
			CompanionUtilLogUtil.d(TAG,  "checkMatchDigest: " + result);

			return result;
		}

		@Override
		public void handleEvent(CompanionUtilNpAccountManager.EventType _event, Bundle _data) {
			CompanionUtilLogUtil.i(TAG, "notifyEvent:" + _event);

			// INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT and ACCOUNT_REMOVED each go to
			// notifyAccountUpdated; ACCOUNT_CHANGED is dropped when the digests match; any other
			// event type is ignored.
			switch(_event)
			{
			case INSTANCE_INVALIDATED:
				notifyAccountUpdated(_event);
				break;
			case ACCOUNT_SIGNED_OUT:
				notifyAccountUpdated(_event);
				break;
			case ACCOUNT_CHANGED:
				// ダイジェストが一致する場合は通知しない
				if (!checkMatchDigest(_data)) {
					notifyAccountUpdated(_event);
				}
				break;
			case ACCOUNT_REMOVED:
				notifyAccountUpdated(_event);
				break;
			}
		}
	};

	/**
	 * コンストラクタ
	 */
	public CompanionUtilSessionService() {
	}

	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	@Override
	public void onCreate() {
		super.onCreate();
		CompanionUtilLogUtil.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CompanionUtilLogUtil.d(TAG, "onStartCommand");

		// Returns the superclass default; setup happens in onBind, not here.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		CompanionUtilLogUtil.d(TAG, "onBind");
		// Receivers, stores, account manager and handler are all created here, so serviceCommand
		// depends on a bind having happened; 1 is passed to the account manager as useSsoTypes.
		initialize(1);
		return new SessionServiceBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestory");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		CompanionUtilLogUtil.d(TAG, "onUnbind");
		// Tears down what initialize set up; returning true asks the system to call onRebind for a
		// later bind.
		terminate();
		return true;
	}

	@Override
	public void registerCallback(ICompanionUtilSessionServiceCallback cb) {
		// There is no duplicate check: registering the same callback twice makes broadCast call it
		// twice, and remove drops only the first matching entry.
		mCallbackList.add(cb);

		// リスト
		int n = mCallbackList.size();
		CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback["+n+"]");
	}

	@Override
	public void unregisterCallback(ICompanionUtilSessionServiceCallback cb) {
		mCallbackList.remove(cb);

		// リスト
		int n = mCallbackList.size();
		CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback["+n+"]");
	}

	@Override
	public String[] serviceCommand(int command, Object obj) {
		CompanionUtilLogUtil.i(TAG, "ISessionService.serviceComand["+command+"]");
		CompanionUtilStringArray stringArray = new CompanionUtilStringArray();
		String[] re = null;

		switch(command) {
		case SERVICE_COMMAND_SESSION_ALIVE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
			if (mSession == null) {
				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceComand session==null");
				re = stringArray.toArray();
			} else if (!mSession.isSocketAlive()) {
				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceComand isSocketAlive==false");
				re = stringArray.toArray();
			} else {
				CompanionUtilLogUtil.d(TAG, "ISessionService.serviceComand isSocketAlive==true");
				// Server fields are added only when the socket is live and server data is set;
				// callers read them by position, 0 to 4.
				if (mServerData != null) {
					stringArray.add(mServerData.getGuid());   //  0
					stringArray.add(mServerData.getName());   //  1
					stringArray.add(mServerData.getIpAddress());  //  2
					stringArray.add(mServerData.getPort());  //  3
					stringArray.add(mServerData.getStatus()); //  4

				}
				re = stringArray.toArray();
			}
			break;
		case SERVICE_COMMAND_SET_SERVERDATA:
			// 保持
			mServerData = (CompanionUtilServerData)((ConcurrentHashMap<?, ?>)obj).get("ServerData");
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA["+mServerData+"]");
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_GET_SERVERDATA:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_SERVERDATA");
			// 文字列Arrayにして返す
			if (mServerData != null) {
				stringArray.add(mServerData.getGuid());   //  0
				stringArray.add(mServerData.getName());   //  1
				stringArray.add(mServerData.getIpAddress());  //  2
				stringArray.add(mServerData.getPort());  //  3
				stringArray.add(mServerData.getStatus()); //  4
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_LOGIN:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");

			// A server with status 2 is sent a wakeup instead of a session start. Discovery search
			// mode 1 then watches for the server to come up, which changeServer handles. This path
			// needs mServerData to be set; with no discovery (its start failed) nothing watches.
			if (mIsGameCompanion && mServerData.getStatus() == 2) { // スタンバイ中
				// WOL処理を開始する
				mIsWakeup = true;
				CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
				String accountId = CompanionUtilStoreAccount.getInstance().getAccountId();
				// Created on first use and reused on later standby logins.
				if (mWakeup == null) {
					mWakeup = new CompanionUtilWakeup(mServerData.getIpAddress(), 987, accountId);
				}
				mWakeup.startWakeup();
				if (mDiscovery != null) {
					mDiscovery.setSearchMode(1);
				}
				re = stringArray.toArray();

			} else {
				// Each login builds a fresh session that replaces mSession. Alarms are armed
				// before startSession, so the idle watch covers the session from its start.
				mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
				mSession.setCallback(this);
				// プロセス内Alarmの開始
				startAlarm();
				mSession.startSession();
				re = stringArray.toArray();
			}
			break;
		case SERVICE_COMMAND_CLOSE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE ["+mCallbackList.size()+"]");

			// プロセス内Alarmの解除
			cancelAlarm();

			if(mSession != null) {
				// With more than one registered callback the session stays open for the other
				// clients and only the alarms are cancelled; e.g. two bound clients, one closes:
				// size 2, session kept.
				if(mCallbackList.size() <= 1) {
					mSession.stopSession();

					mSession = null;
					mGameBootStatus = STATUS_GAME_NO_BOOT;
				}
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_FORCE_CLOSE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");

			// プロセス内Alarmの解除
			cancelAlarm();

			// Unlike CLOSE, stops the session however many clients are registered; the Wi-Fi,
			// alarm and account paths use this command.
			if (mSession != null) {
				mSession.stopSession();

				mSession = null;
				mGameBootStatus = STATUS_GAME_NO_BOOT;
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_GAME_BOOT:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");
			if(mSession != null){
				// Boots with the list stored by SET_TITLE_ID. The result holds -1 when a session
				// took the request and 3 when there is none; the boot outcome itself arrives later
				// through bootResultCallback.
				mSession.gameBoot(mTitleIdList);
				stringArray.add(-1); // 正常
				re = stringArray.toArray();
			}else {
				// ここは通信等によるサービス接続異常
				stringArray.add(3); // 異常
				re = stringArray.toArray();
			}
			break;
		case SERVICE_COMMAND_GAME_BOOT2:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");
			if(mSession != null){
				// Uses the same result codes as GAME_BOOT; the outcome arrives through
				// bootResult2Callback.
				mSession.gameBoot2(obj);
				stringArray.add(-1); // 正常
				re = stringArray.toArray();
			}else {
				// ここは通信等によるサービス接続異常
				stringArray.add(3); // 異常
				re = stringArray.toArray();
			}
			break;
		case SERVICE_COMMAND_GAME_BOOT_RESET:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
			if(mSession != null){
				mSession.gameBootReset();
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_STANDBY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");
			if(mSession != null){
				mSession.standbyRequest();
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_STANDBY_RESET:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
			if(mSession != null){
				mSession.standbyResetRequest();
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_RC_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
			if(mSession != null){
				mSession.remoteControlRequest(obj);
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_GET_GAME_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_GAME_STATUS");
			stringArray.add(mGameBootStatus); // 状態
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_SET_GAME_STATUS:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_GAME_STATUS");
			// obj must be a non-null Integer, which is unboxed here.
			mGameBootStatus = (Integer)obj;
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_OSK_START:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");
			if(mSession != null){
				mSession.oskStart();
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_OSK_CHANGE_STRING:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
			if(mSession != null){
				mSession.oskChgStr(obj);
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_OSK_CONTROL:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");
			if(mSession != null){
				mSession.oskControl(obj);
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_SET_TITLE_ID:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
			// The reference is stored without copying, so later changes the caller makes to the
			// list are seen by boot and discovery.
			mTitleIdList = (ArrayList<String>)obj;
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_LOGOUT:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
			if(mSession != null){
				mSession.logout();
			}
			break;
		case SERVICE_COMMAND_START_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
			// Marks this process as the game companion, which enables the standby wakeup path in
			// LOGIN.
			mIsGameCompanion = true;
			if (mDiscovery == null) {
				// Created once and reused; a failed start discards it, so the next call builds a
				// new one.
				mDiscovery = new CompanionUtilDiscovery(CompanionUtilDummyActivity.isEmulator(), CompanionUtilManager.mBroadCastAddress);
				mDiscovery.setCallback(this);
			}
			// On failure the result is an array holding false.
			if (!mDiscovery.startDiscovery(mTitleIdList)) {
				mDiscovery = null;
				re = stringArray.add("false").toArray();
			}
			break;
		case SERVICE_COMMAND_STOP_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
			// Also abandons any wakeup in progress and clears mIsWakeup.
			if (mDiscovery != null) {
				mDiscovery.stopDiscovery();
			}
			if (mWakeup != null) {
				mWakeup.stopWakeup();
			}
			mIsWakeup = false;
			break;
		case SERVICE_COMMAND_RETRY_LOGIN:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
			if (mSession != null) {
				mSession.retryLogin();
			}
			re = stringArray.toArray();
			break;
        case SERVICE_COMMAND_GET_TITLE_ID:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
            // Returns the stored title list as an array; SET_TITLE_ID has to have run first.
            re = mTitleIdList.toArray(new String[0]);
            break;
		case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
			if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
				re = stringArray.add("true").toArray();
			} else {
				re = stringArray.add("false").toArray();
			}
			break;
		case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
			if (mAnonymousDiscovery == null) {
				mAnonymousDiscovery = new CompanionUtilDiscovery(CompanionUtilDummyActivity.isEmulator(), CompanionUtilManager.mBroadCastAddress);
				mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
			}
			// Runs only on Wi-Fi or on an emulator. On success the result is preset to error -1,
			// and any pending timer is replaced by a fresh 5-second one, after which MyHandler
			// stops the search and broadcasts what the callbacks collected. The break leaves the
			// switch, so the failure block below is skipped.
			if (mWifiConnected || CompanionUtilDummyActivity.isEmulator()) {
				if (!mAnonymousDiscovery.startDiscovery((ArrayList<String>)obj)) {
					mAnonymousDiscovery = null;
				} else {
					mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
					mAnonymousDiscoveryResult.setError(-1);
					mAnonymousDiscoveryResult.setDetailError(0);
					mAnonymousDiscoveryResult.setReason(0);
					mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
					mMyHandler.sendEmptyMessageDelayed(MSG_ANONYMOUS_DISCOVERY_TIMER, ANONYMOUS_DISCOVERY_TIMER);
					re = stringArray.add("true").toArray();
					break;
				}
			}
			// Wi-Fi未接続またはディスカバリー開始失敗
			mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
			// Failure path, reached with no Wi-Fi or a failed start: the error result is posted at
			// once instead of after 5 seconds, so listeners still get one ANONYMOUS_DISCOVERY
			// broadcast, and the caller also gets false.
			mAnonymousDiscoveryResult.setError(3);
			mAnonymousDiscoveryResult.setDetailError(-2131228671);
			mAnonymousDiscoveryResult.setReason(1);
			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
			mMyHandler.sendEmptyMessage(MSG_ANONYMOUS_DISCOVERY_TIMER);
			re = stringArray.add("false").toArray();
			break;
		case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
			// The timer is removed before stopping, so a cancelled search broadcasts no result;
			// with no active search nothing happens.
			if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
				mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
				mAnonymousDiscovery.stopDiscovery();
			}
			re = stringArray.toArray();
			break;
		case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
			if (mSession != null) {
				mSession.bootDialogCancel2(obj);
			}
			re = stringArray.toArray();
			break;
        case SERVICE_COMMAND_SEND_CLIENT_STATUS:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
            if (mSession != null) {
                mSession.sendClientStatus();
            }
            re = stringArray.toArray();
            break;
        case SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
            if (mSession != null) {
                mSession.commentViewerStartRequest(obj);
            }
            re = stringArray.toArray();
            break;
        case SERVICE_COMMAND_COMMENT_VIEWER_EVENT:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
            if (mSession != null) {
                mSession.commentViewerEvent(obj);
            }
            re = stringArray.toArray();
            break;
        case SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
            if (mSession != null) {
                mSession.commentViewerSendComment(obj);
            }
            re = stringArray.toArray();
            break;
		case SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE:
			CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");
			// A null argument leaves the account manager's SSO setting unchanged.
			if (obj != null) {
				int useSsoTypes = (Integer)obj;
				mNpAccountManager.changeSsoType(useSsoTypes);
			}
			re = stringArray.toArray();
			break;
		default:
			// Unknown codes return an empty array.
			re = stringArray.toArray();
		}

		// 返り値を返す
		return re;
	}

	/**
	 * Seeds mWifiConnected from the active network before registering the receiver, so the first
	 * connectivity broadcast is compared with the real state and a force close happens only on an
	 * actual change. It then creates the account manager, registers both receivers, caches the
	 * store singletons and creates the handler; terminate relies on all of these being set.
	 */
	private void initialize(int useSsoTypes) {
		mWifiConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
				mWifiConnected = true;
			} else {
				mWifiConnected = false;
			}
		}

		mNpAccountManager = new CompanionUtilNpAccountManager(getApplicationContext(), mNpAccountManagerCallback);
		mNpAccountManager.initialize(useSsoTypes);

		registerReceiver(mConnectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REPEAT_ALARM);
		filter.addAction(ACTION_DISCONNECT_ALARM);
		registerReceiver(mAlarmReceiver, filter);

		mStoreToken       = CompanionUtilStoreToken.getInstance();
		mStoreAccount     = CompanionUtilStoreAccount.getInstance();
		mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		mStoreBaseUrl     = CompanionUtilStoreBaseUrl.getInstance();
		mApplicationInfo   = CompanionUtilStoreApplicationInfo.getInstance();
		mHttpdStatus      = CompanionUtilStoreHttpdStatus.getInstance();
		mScreenStatus     = CompanionUtilStoreScreenStatus.getInstance();

		mAnonymousDiscoveryCallback = new AnonymousDiscoveryCallback();

		mMyHandler = new MyHandler(this);
	}

	/**
	 * Discovery is stopped whether or not a session exists. The stores are cleared and the
	 * receivers unregistered every time, so this must run exactly once per initialize.
	 */
	private void terminate() {
		if (mDiscovery != null) {
			mDiscovery.stopDiscovery();
		}
		if (mAnonymousDiscovery != null) {
			// The pending timer is removed so no anonymous result is broadcast after teardown.
			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
			mAnonymousDiscovery.stopDiscovery();
		}
		if(mSession != null) {
			// プロセス内Alarmの解除
			cancelAlarm();

			mSession.stopSession();

			mSession = null;
			mGameBootStatus = STATUS_GAME_NO_BOOT;
		}
		// Stores are cleared even when there is no session, so a later bind starts with empty
		// token and account data.
		mStoreToken.clear();
		mStoreAccount.clear();
		mStoreInitialInfo.clear();
		mStoreBaseUrl.clear();
		mApplicationInfo.clear();
		mHttpdStatus.clear();
		mScreenStatus.clear();
		
		unregisterReceiver(mConnectivityActionReceiver);

		unregisterReceiver(mAlarmReceiver);
		
		mNpAccountManager.terminate();
	}

	//---------------------------------------------
	// 画面フォアグランド状態
	//---------------------------------------------
	private void setAppForeground(boolean isForeground) {
		synchronized (mSyncObject) {
			mIsAppForeground = isForeground;
		}
	}

	private boolean isAppForeground() {
		boolean ret = false;
		synchronized (mSyncObject) {
			ret = mIsAppForeground;
		}
		return ret;
	}


	//---------------------------------------------
	// Alarm処理
	//---------------------------------------------
	/**
	 * Alarmの開始（繰り返しAlarm）
	 */
	private void startAlarm() {
		// Arms all three parts of the idle watch; every session start goes through here, and
		// cancelAlarm undoes all three.
		CompanionUtilLogUtil.i(TAG, "startAlarm");

		// 繰り返し用
		startRepeatAlarm();
		// 切断用・・・繰り返しのたびにセットする
		startDisconnectAlarm();
		// アプリ状態の取得用
		startAppActiveCheckTask();
	}

	/**
	 * Alarmの開始（繰り返し用）
	 */
	private void startRepeatAlarm() {
		CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");

		// Intentを設定
		Intent i = new Intent();
		i.setAction(ACTION_REPEAT_ALARM);
		i.setPackage(getPackageName());

		// Request code 0 is shared with the disconnect alarm, but the different actions keep the
		// two PendingIntents distinct. FLAG_CANCEL_CURRENT replaces any earlier one, so each call
		// starts a new 30-second cycle.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += REPEAT_ALARM_TIME * 1000;

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; ticks due while it sleeps are delivered when
		// it next wakes.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, REPEAT_ALARM_TIME * 1000, pendingIntent);
	}

	/**
	 * Alarmの開始（切断用）
	 */
	private void startDisconnectAlarm() {
		CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");

		// Intentを設定
		Intent i = new Intent();
		i.setAction(ACTION_DISCONNECT_ALARM);
		i.setPackage(getPackageName());

		// Replacing the PendingIntent on each call moves the single disconnect deadline rather
		// than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		long expiredTime = SystemClock.elapsedRealtime();
		expiredTime += DISCONNECT_ALARM_TIME * 1000;

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// The wakeup variant makes the deadline fire even while the device sleeps.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expiredTime, pendingIntent);
	}

	/**
	 * Task開始
	 */
	private void startAppActiveCheckTask() {
		// The previous poll is stopped first, so its loop ends and only the new task keeps
		// polling.
		if (mTask != null) {
			mTask.setRunning(false);
			mTask.cancel(true);
		}

		mTask = new ApplicationForegroundCheckTask();
		mTask.setRunning(true);
		
		// THREAD_POOL_EXECUTOR keeps this endless loop off the serial default executor that other
		// AsyncTasks share.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * すべてのAlarmの解除
	 */
	private void cancelAlarm() {
		CompanionUtilLogUtil.i(TAG, "cancelAlarm");
		cancelRepeatAlarm();
		cancelDisconnectAlarm();
		cancelAppActiveCheckTask();
	}

	/**
	 * Alarmの解除（繰り返し用）
	 */
	private void cancelRepeatAlarm() {
		CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");

		// Intentを取得
		Intent i = new Intent();
		i.setAction(ACTION_REPEAT_ALARM);
		i.setPackage(getPackageName());

		// Alarm停止
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		// AlarmManager.cancel matches by intent equality, so this newly built PendingIntent with
		// the same action, package and request code removes the scheduled alarm.
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	/**
	 * Alarmの解除（切断用）
	 */
	private void cancelDisconnectAlarm() {
		CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");

		// Intentを取得
		Intent i = new Intent();
		i.setAction(ACTION_DISCONNECT_ALARM);
		i.setPackage(getPackageName());

		// Alarm停止
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	/**
	 * Taskの停止
	 */
	private void cancelAppActiveCheckTask() {
		// Does nothing when no task exists, so cancelAlarm can be called repeatedly.
		if (mTask != null) {
			mTask.setRunning(false);
			mTask.cancel(true);
			mTask = null;
		}
	}

	/**
	 * Calls each callback synchronously on the current thread in registration order; an exception
	 * from one callback stops delivery to the rest.
	 */
	private void broadCast(int ret, Object obj) {
		// コールバック中の登録・解除に備えてコピーしたリストで通知する
		ArrayList<ICompanionUtilSessionServiceCallback> callbackListClone;
		callbackListClone = new ArrayList<ICompanionUtilSessionServiceCallback>(mCallbackList);
		for(ICompanionUtilSessionServiceCallback cb : callbackListClone) {
			cb.onResultReady(ret, obj);
		}
	}

	//-----------------------------------------------------------------------
	// ICompanionUtilSessionCallback
	//-----------------------------------------------------------------------

	/**
	 * ログイン結果コールバック
	 *
	 * @param result　結果引数
	 */
	@Override
	public void loginResultCallback(CompanionUtilPacketLoginResult result) {
		CompanionUtilLogUtil.i(TAG, "loginResultCallback Result"+result);

		// 返り値を返す
		broadCast(CALLBACK_RESULT_LOGIN, result);

		// ディスカバリーを止める
		if (mDiscovery != null) {
			// Clients hear the login result before discovery is stopped.
			mDiscovery.stopDiscovery();
		}
	}

	@Override
	public void logoutResultCallback(CompanionUtilPacketLogoutResult result) {
		CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result"+result);

		broadCast(CALLBACK_RESULT_LOGOUT, result);
	}

	/**
	 * ゲームブート結果コールバック
	 */
	@Override
	public void bootResultCallback(CompanionUtilPacketBootResult result) {
		CompanionUtilLogUtil.i(TAG, "PacketBootResult Result "+result);

		broadCast(CALLBACK_RESULT_BOOT, result);
	}

    /**
     * ゲームブート2結果コールバック
     */
    @Override
    public void bootResult2Callback(CompanionUtilPacketBootResult2 result) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result "+result);

        broadCast(CALLBACK_RESULT_BOOT2, result);
    }

    /**
	 * OSKスタート結果コールバック
	 */
	@Override
	public void oskStartResultCallback(CompanionUtilPacketOSKStartResult result) {
		CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result "+result);

		broadCast(CALLBACK_RESULT_OSK_INIT_STRING, result);
	}

	/**
	 * OSK変更文字列通知コールバック
	 */
	@Override
	public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings result) {
		CompanionUtilLogUtil.i(TAG, "oskChangeStringsCallback Result "+result);

		broadCast(CALLBACK_RESULT_OSK_CHANGE_STRING, result);
	}

	/**
	 * OSKコントロールコールバック
	 */
	@Override
	public void oskControlCallback(CompanionUtilPacketOSKControl result) {
		CompanionUtilLogUtil.i(TAG, "oskControlCallback Option [" + result.getOption()+"]");

		broadCast(CALLBACK_RESULT_OSK_CONTROL, result);
	}

	/**
	 * スタンバイ通知
	 */
	@Override
	public void standbyResultCallback(CompanionUtilPacketStandbyResult result) {
		CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result "+result);

		broadCast(CALLBACK_RESULT_STANDBY, result);
	}

	/**
	 * httpd立ち上げステータス通知
	 */
	@Override
	public void httpdStatusCallback(CompanionUtilPacketHttpdStatus result) {
		CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result "+result);

		// パラメータ保持
		mHttpdStatus.setStatus(result.getStatusHttpd());
		mHttpdStatus.setPort(result.getPort());
		mHttpdStatus.setOrientation(result.getOptionOrientation());
		mHttpdStatus.setSupportHostInformation(result.isSupportHostInformation());
		mHttpdStatus.setLanguage(result.getOptionLanguage());
		mHttpdStatus.setDateFormat(result.getOptionDateFormat());
		mHttpdStatus.setTimeFormat(result.getOptionTimeFormat());
		mHttpdStatus.setTimeZone(result.getOptionTimeZoneOffset());
		mHttpdStatus.setSummertime(result.getOptionSummertimeSetting());
		mHttpdStatus.setSupportZoom(result.isSupportZoom());
		broadCast(CALLBACK_RESULT_HTTPD_STATUS, result);
	}

	/**
	 * 画面ステータス通知
	 */
	@Override
	public void screenStatusCallback(CompanionUtilPacketScreenStatus result) {
		CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result "+result);

		// パラメータ保持
		mScreenStatus.setStatus(result.getStatus());
		broadCast(CALLBACK_RESULT_SCREEN_STATUS, result);
	}

	@Override
	public void serverStatusCallback(CompanionUtilPacketServerStatus result) {
		CompanionUtilLogUtil.i(TAG, "serverStatusCallback Result "+result);

        // Broadcasts only when the on-air flag changes: false then true sends true, true then true
        // sends nothing. The flag is stored either way.
        boolean pre = mScreenStatus.isCommentViewerOnAir();
        boolean now = result.isCommentViewerOnAir();
        mScreenStatus.setCommentViewerOnAir(now);
		if (pre != now) {
	        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_AIR, now);
		}
	}

	/**
	 * ソケットが閉じられたことを通知する
	 */
	@Override
	public void socketCloseCallback() {
		CompanionUtilLogUtil.i(TAG, "socketCloseCallback");

		// ステータスをクリアし、ソケットCloseタイミングでAlarmを停止する
		mHttpdStatus.clear();
		mScreenStatus.clear();

		cancelAlarm();

		broadCast(CALLBACK_RESULT_SOCKET_CLOSE, null);
	}

    @Override
    public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerStartResultCallback Result "+result);

        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT, result);
    }

    @Override
    public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentCallback Result "+result);

        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT, result);
    }

    @Override
    public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentHalfCallback Result "+result);

        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF, result);
    }

    @Override
    public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerEventCallback Result "+result);

        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_EVENT, result);
    }

	/**
	 * Wi-Fi接続状態の変化を処理する
	 * 切断された場合はセッションを強制終了する
	 */
	private void onWifiConnectedChanged(boolean connected) {
		// Acts only on a change; a disconnect force-closes the session, while a reconnect only
		// records the state.
		if (connected != mWifiConnected) {
			mWifiConnected = connected;
			if (!connected) {
				CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
				serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}
	}


	// /////////////////////////////////////////////////////////////////////////////
	// 以下ICompanionUtilDiscoveryCallback

	/*
	 * AddServerが来たときの処理
	 * (non-Javadoc)
	 * @see com.ralverio.companionutil.ICompanionUtilDiscoveryCallback#addServer(com.ralverio.companionutil.CompanionUtilServerData)
	 */
	@Override
	public void addServer(CompanionUtilServerData serverData) {
		CompanionUtilLogUtil.d(TAG + ":addServer", serverData.toString());
		// Activity側にブロードキャストする
		broadCast(CALLBACK_RESULT_ADD_SERVER, serverData);
	}

	@Override
	public void deleteServer(CompanionUtilServerData serverData) {
		CompanionUtilLogUtil.d(TAG + ":deleteServer", serverData.toString());
		//broadcastする。Activity側が判定する。
		broadCast(CALLBACK_RESULT_DELETE_SERVER, serverData);
		// WOL中だったら、WOL停止する
		if (mIsWakeup && serverData.getGuid().equals(mServerData.getGuid())) {
			// While a wakeup is pending and the server being woken disappears, clients get a login
			// result built from 2050 and 0, the wakeup ends, and discovery goes back to search
			// mode 0.
			CompanionUtilPacketLoginResult loginResult = new CompanionUtilPacketLoginResult(2050, 0);
			broadCast(CALLBACK_RESULT_LOGIN, loginResult);
			// WOL停止
			mDiscovery.stopDiscovery();
			mWakeup.stopWakeup();
			mIsWakeup = false;
			mDiscovery.setSearchMode(0);
		}
	}

	/**
	 * WakeupでChangeServerが来たときの処理
	 * (non-Javadoc)
	 * @see com.ralverio.companionutil.ICompanionUtilDiscoveryCallback#changeServer(com.ralverio.companionutil.CompanionUtilServerData)
	 */
	@Override
	public void changeServer(CompanionUtilServerData serverData) {
		CompanionUtilLogUtil.d(TAG + ":changeServer", serverData.toString());
		//broadcastする。Activity側が判定する。
		broadCast(CALLBACK_RESULT_CHANGE_SERVER, serverData);
		// Only the server being woken matters. Its arrival with status 1 starts a session the same
		// way LOGIN does and sets search mode 2; any other status just ends the wakeup without a
		// session.
		if (mIsWakeup && serverData.getGuid().equals(mServerData.getGuid())) {
			// WOL受け取ったら停止させる
			mDiscovery.stopDiscovery();
			mWakeup.stopWakeup();
			mIsWakeup = false;
			if (serverData.getStatus() == 1) { // 起動済み
				// ログイン処理開始
				mServerData = serverData;
				mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
				mSession.setCallback(this);
				// プロセス内Alarmの開始
				startAlarm();
				mSession.startSession();
				// Discoveryの検索モードを変更する
				mDiscovery.setSearchMode(2);
			}
		}
	}

	@Override
	public String getWifiIpAddress() {
		return getWifiIp();
	}

	/**
	 * Wi-FiのIPアドレスを取得する
	 * ブロードキャストアドレスもカンマ区切りで同じ文字列に入れている
	 *
	 * @return Wi-FiのIPアドレスとブロードキャストアドレスの文字列
	 */
	public String getWifiIp() {
		String ip = null;
		// パーミッションがない場合は、null
		if (checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
			CompanionUtilLogUtil.w(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
		} else {
			WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			// WifiInfoを取得
			WifiInfo wifiInfo = manager.getConnectionInfo();
			// 取得できない場合はnull
			if (wifiInfo != null) {
				// IPアドレスを文字列に
				ip = intToIpString(wifiInfo.getIpAddress());
				// ブロードキャストアドレス
				DhcpInfo info = manager.getDhcpInfo();
				// 取得できない場合はIPアドレスのみ
				if ( info != null){
					String broadcast = intToIpString(wifiInfo.getIpAddress() | (~info.netmask));
					// 連結
					ip += ("," + broadcast);
				}
			}
		}
		return ip;
	}

	/**
	 * IntをIpAddressの文字列にする
	 * @param serverHost IntのIpAddress
	 * @return IpAddress
	 */
	private String intToIpString(int serverHost) {
		// Reads the lowest byte first, matching the byte order WifiInfo and DhcpInfo use. The 0xff
		// mask drops the sign bits of the arithmetic shift: 0xFF00A8C0 >> 24 is negative but masks
		// to 255.
		return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
				(serverHost & 0xff),
				(serverHost >> 8 & 0xff),
				(serverHost >> 16 & 0xff),
				(serverHost >> 24 & 0xff));
	}

	@Override
	public CompanionUtilDebugSetting loadDebugSettings() {
		// No debug settings are supplied to discovery.
		return null;
	}

	// 以上、ICompanionUtilDiscoveryCallback
	//////////////////////////////////////////////////////////////////////////////////

	class AnonymousDiscoveryCallback implements ICompanionUtilDiscoveryCallback {

		/**
		 * Each event is recorded into the current anonymous result instead of being broadcast;
		 * MyHandler sends the accumulated result when the timer fires.
		 */
		@Override
		public void addServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
			mAnonymousDiscoveryResult.addServer(serverData);
		}

		@Override
		public void deleteServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
			mAnonymousDiscoveryResult.deleteServer(serverData);
		}

		@Override
		public void changeServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
			mAnonymousDiscoveryResult.changeServer(serverData);
		}

		@Override
		public String getWifiIpAddress() {
			return getWifiIp();
		}
	}
}
