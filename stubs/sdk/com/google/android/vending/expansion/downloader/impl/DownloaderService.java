/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The downloader service. Started, it asks the licence server for the files; while it waits, an
 * alarm to the subclass's alarm receiver stands ready to restart it. Bound, it tells each client
 * its state.
 */
public abstract class DownloaderService extends Service {
    /** Extra of the start intent and of the alarm: the notification's PendingIntent. */
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final long LICENCE_WAIT_MS = 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    };
    private final Messenger mMessenger = new Messenger(mHandler);
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_FETCHING_URL;

    /** The Google Play licensing key of the app. */
    public abstract String getPublicKey();

    /** The receiver the restart alarm goes to. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Intent alarmIntent = new Intent();
        alarmIntent.setClassName(this, getAlarmReceiverClassName());
        alarmIntent.putExtra(EXTRA_PENDING_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT));
        final PendingIntent alarm = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LICENCE_WAIT_MS, alarm);

        setState(IDownloaderClient.STATE_FETCHING_URL);
        askLicenceServer(getPublicKey(), new Runnable() {
            @Override
            public void run() {
                alarms.cancel(alarm);
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Stand-in for the Google Play licensing server, which can't be had here: it always refuses, so
     * no download is ever granted. The answer comes later, on the main thread, as a server's would.
     * The key would verify a granted answer; none comes.
     */
    private void askLicenceServer(String publicKey, Runnable onRefused) {
        mHandler.post(onRefused);
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
