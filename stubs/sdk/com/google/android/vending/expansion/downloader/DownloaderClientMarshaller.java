/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

/** Starts the downloader service when needed, and builds a client's stub. */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The service was started: it asks the licence server first. */
    public static final int LVL_CHECK_REQUIRED = 2;
    /** From the service to a client: arg1 is the new state. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * No download is required when the main expansion file for the package's version code is
     * already in the obb folder (<shared storage>/Android/obb/<package>). Otherwise the service is
     * started with the notification's PendingIntent.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
                + "/main." + versionCode + "." + packageName + ".obb");
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent start = new Intent(context, serviceClass);
        start.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(start);
        return LVL_CHECK_REQUIRED;
    }

    /** The same, from the service's alarm intent, which carries the notification's PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    /** Binds to the service; hands the service's messenger to the client, and its messages back. */
    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mDownloaderServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    mClient.onDownloadStateChanged(msg.arg1);
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> downloaderService) {
            mClient = client;
            mDownloaderServiceClass = downloaderService;
        }

        @Override
        public void connect(Context c) {
            mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }
    }
}
