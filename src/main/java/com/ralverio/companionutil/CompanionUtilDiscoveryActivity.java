/*
 * Lets the user pick a server found by discovery and returns it to the calling activity through
 * setResult under the extra "ServerData". onCreate binds to CompanionUtilSessionService. Once
 * connected, the activity registers itself as callback and starts discovery, and onResume restarts
 * it. Server additions, removals and changes arrive through onResultReady and are passed to a
 * handler that updates the list adapter. Picking an item returns it with error -1, cancel returns
 * an empty entry with error 0, and a network failure returns result code 3. Discovery stops on
 * pause unless a server was picked, and the binding is released when the activity finishes or is
 * destroyed.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * サーバ選択のリストアクティビティ。<br>
 *
 */
public class CompanionUtilDiscoveryActivity extends CompanionUtilBaseListActivity implements ICompanionUtilSessionServiceCallback {

    private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();

    /**
     * Set only when the service connects while the network check passes, so it stays null
     * otherwise and every command call checks it first.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Result of bindService; cleared after unbinding so onPause and onDestroy never unbind twice.
     */
    private boolean mIsBound = false;

    /**
     * Message codes for the handler, one for each server callback that is forwarded.
     */
    private static final int MSG_ADD_SERVER = 0;
    private static final int MSG_DELETE_SERVER = 1;
    private static final int MSG_CHANGE_SERVER = 2;

    /**
     * Created once in onCreate and handed to every adapter that updateView builds.
     */
    private ArrayList<CompanionUtilServerData> mList = null;
    private CompanionUtilServerListAdapter mAdapter = null;
    private Button mButtonCancel;
    private CompanionUtilDiscoveryHandler handler;
    /**
     * Set just before finish() when a server is chosen, by a tap or by the automatic match in the
     * handler.
     */
    private boolean mIsServerSelected = false;

    /** サービスに接続するコネクション */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The check passes only on a connected Wi-Fi network, or whenever isEmulator reports
            // true.
            if (isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
            	 CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            	// The cast works only for the binder class this service returns, so the service
            	// must run in the same process.
            	mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            	if (mSessionServiceIf == null) {
                	CompanionUtilLogUtil.e(TAG, "getService() is failed");
            	} else {
                	mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);
                    String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
                    // A "false" first element means discovery did not start; the callback is
                    // removed and the error dialog then ends the activity with code 3.
                    if (result != null && result[0].equals("false")) {
                        mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                        showNetworkErrorDialog();
                    }
            	}
            }else {
                showNetworkErrorDialog();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, CompanionUtilSessionService.class );
		// updateView comes last because requestWindowFeature must be called before the
		// setContentView inside it. The service connection is delivered asynchronously after this
		// method.
		mIsBound = bindService( intent , mConnection , Context.BIND_AUTO_CREATE );

		// リストステータス用のHandler
		handler = new CompanionUtilDiscoveryHandler(this);

		// 無題ウィンドウのセット
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 表示リスト用
		mList = new ArrayList<CompanionUtilServerData>();

		// ビューの更新
		updateView();

	}

	@Override
	public void onConfigurationChanged(final Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Rebuilds the layout and adapter over the same mList, so servers already found stay
		// listed after the change.
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
		// ビューの更新
		updateView();
	}

	/**
	 * ビューの更新をする。<br>
	 *
	 */
	private void updateView() {

		// レイアウトを表示
		setContentView(R_layout("com_ralverio_companionutil_layout_activity_discovery"));

		// リストの表示
		mAdapter = new CompanionUtilServerListAdapter(CompanionUtilDiscoveryActivity.this,R_layout("com_ralverio_companionutil_layout_column"), mList);
		// The adapter is replaced on every call, and the handler reads activity.mAdapter at
		// message time, so later updates reach the current one.
		setListAdapter(mAdapter);

		// キャンセルボタンのリスナ
		mButtonCancel = (Button) findViewById(R_id("com_ralverio_companionutil_id_discovery_cancel_button"));
		//キャンセルボタン用リスナ
		mButtonCancel.setOnClickListener(new OnButtonCancelClick());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Command 22 is sent on every pause except when the user picked an item; the click path
		// sets mIsServerSelected before finish().
		if (!mIsServerSelected) {
			if (mSessionServiceIf != null) {
				// Stopping here means discovery runs only while the list is visible; onResume
				// starts it again.
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			}
		}
		// Unbinding happens here when finishing; mIsBound is cleared so onDestroy does not unbind
		// a second time.
		if (isFinishing()) {
			if (mSessionServiceIf != null) {
				// 自身のIFを削除したことを通知する
				mSessionServiceIf.unregisterCallback(this);
				// Clearing the field stops later lifecycle callbacks from sending commands to the
				// service after it is unbound.
				mSessionServiceIf = null;
			}
			if (mIsBound) {
				unbindService(mConnection);
				mIsBound = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first connection this field is null, and discovery starts from
		// onServiceConnected instead.
		if (mSessionServiceIf != null) {
			// Old entries are dropped because the restarted discovery reports every server again.
			mAdapter.clear();
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy");
		// Releases the binding when the activity is destroyed without passing through the
		// finishing branch of onPause.
		if (mSessionServiceIf != null) {
			// 自身のIFを削除したことを通知する
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		final CompanionUtilServerData serverdata = (CompanionUtilServerData) l.getItemAtPosition(position);
		// Error -1 with detail 0 marks a real selection, unlike the cancel result (error 0) and
		// the network failure (error 3).
		serverdata.setError(-1);
		serverdata.setDetailError(0);
		CompanionUtilLogUtil.i(TAG, String.format("onListItemClick: %s",serverdata.getName()));
		Intent intent = new Intent();
		intent.putExtra("ServerData", serverdata);
		setResult(Activity.RESULT_OK, intent);
		mIsServerSelected = true;
		finish();
	}

	/**
	 * ネットワークの接続確認をします。<br>
	 *
	 * @param context \~english context of application. \~japanese
	 *                アプリケーションのコンテキストを指定します。
	 * @return boolean<br>
	 *         \~english true: network is available, false: network is not
	 *         available.<br>
	 *         \~japanese true:
	 *         ネットワークが使えている、false:ネットワークが繋がっていない。<br>
	 */
	public static boolean isNetworkConnected(Context context) {
		// Returns true for any context when isEmulator is true, whatever the network state.
		ConnectivityManager connectivityManager=
				(ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return ((networkInfo != null)
				&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		         && networkInfo.isConnected())
		         || CompanionUtilDummyActivity.isEmulator();
	}

	/**
	 * 「ネットワークにつながっていません」というダイアログを表示するメソッド
	 */
	private void showNetworkErrorDialog() {
		// Both the OK button and cancelling the dialog end the activity with result code 3 and an
		// empty ServerData carrying error 3 and the same detail code.
		final String errString = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
		CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
		dialog.setMessage(errString);
		dialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
			public void onClick(View v) {
				final CompanionUtilServerData serverData = new CompanionUtilServerData("", "","", 0);
				serverData.setError(3);
				serverData.setDetailError(-2131228671);
				Intent intent = new Intent();
				intent.putExtra("ServerData", serverData);
				setResult(3, intent);
				finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface arg0) {
				final CompanionUtilServerData serverData = new CompanionUtilServerData("", "","", 0);
				serverData.setError(3);
				serverData.setDetailError(-2131228671);
				Intent intent = new Intent();
				intent.putExtra("ServerData", serverData);
				setResult(3, intent);
				finish();
			}
		});

		// When already finishing, the dialog is not shown and neither listener sets the result.
		if (!isFinishing()) {
			dialog.show();
		}
	}

	@Override
	public void onResultReady(final int command, final Object result) {
		// Server updates are handed to the handler so the adapter changes run on the thread that
		// created it in onCreate. An account update closes the list without setting a result here.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
		switch(command) {
		case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
			handler.sendMessage(Message.obtain(handler, MSG_ADD_SERVER, result));
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_DELETE_SERVER:
			handler.sendMessage(Message.obtain(handler, MSG_DELETE_SERVER, result));
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
			handler.sendMessage(Message.obtain(handler, MSG_CHANGE_SERVER, result));
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * リストアクティビティに表示させるリストに関するハンドラ。<br>
	 *
	 */
    private static class CompanionUtilDiscoveryHandler extends Handler {

        /**
         * Held weakly so pending messages do not keep a finished activity reachable; messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;

        public CompanionUtilDiscoveryHandler(final CompanionUtilDiscoveryActivity activity) {
            mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilDiscoveryActivity activity = mActivity.get();
			if (activity != null) {
                switch(msg.what) {
                    case MSG_ADD_SERVER: {
                        CompanionUtilLogUtil.d(TAG + ":addServer", ((CompanionUtilServerData)msg.obj).toString());
                        // The server is shown even when it is then picked automatically below.
                        activity.mAdapter.add((CompanionUtilServerData)msg.obj);
                        // A server whose GUID matches the stored connected device is selected
                        // automatically, as if it had been tapped: discovery keeps running, so the
                        // wake-up of a resting console is seen.
                        if (CompanionUtilConnectedDevice.get(activity).equals(((CompanionUtilServerData)msg.obj).getGuid())) {
                            final CompanionUtilServerData serverData = (CompanionUtilServerData) msg.obj;
                            Intent intent = new Intent();
                            serverData.setError(-1);
                            serverData.setDetailError(0);
                            intent.putExtra("ServerData", serverData);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.mIsServerSelected = true;
                            activity.finish();
                        }
                        break;
                    }
                    case MSG_DELETE_SERVER: {
                        // The object sent by the service is removed from the adapter.
                        activity.mAdapter.remove((CompanionUtilServerData)msg.obj);
                        break;
                    }
                    case MSG_CHANGE_SERVER: {
                            // The message payload is not read; the list is simply redrawn from its
                            // current entries.
                            activity.mAdapter.notifyDataSetChanged();
                            break;
                    }
            	}
            }
        }
    }

    /**
     * キャンセルボタンを押したときの処理をするリスナ。<br>
     *
     */
    class OnButtonCancelClick implements View.OnClickListener {
        //キャンセルボタン用リスナ
        @Override
        public void onClick(final View v) {
            // The empty server data with error 0 and result RESULT_OK lets the caller tell a
            // cancel from a selection, which uses error -1.
            final CompanionUtilServerData serverData = new CompanionUtilServerData("", "","", 0);
            serverData.setError(0);
            serverData.setDetailError(0);
            CompanionUtilLogUtil.d(TAG, String.format("onButtonCancelClick: %s",serverData.getName()));
            Intent intent = new Intent();
            intent.putExtra("ServerData", serverData);
            setResult(Activity.RESULT_OK, intent);

            if (mSessionServiceIf != null) {
                // Sent here as well as in onPause, which also stops discovery because
                // mIsServerSelected stays false on cancel.
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            }
            finish();
        }
    }

}
