/*
 * Drives the Google Play expansion-file download for the game activity and exposes its progress as
 * plain numbers that can be polled. startDownload asks the downloader library whether a download
 * is needed; if so it wraps the inner CDDownloaderClient in a stub and connects it, and the
 * library then calls back into that client. Those callbacks write the shared state and byte count
 * under one static lock, which the two getters read. onCreate must run first, and onResume and
 * onStop reconnect or detach the stub with the activity lifecycle.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

public class CDGoogleExpansionGlue {
	private static final String TAG = "CDGoogleExpansionGlue";
	private static final boolean DEBUG = false;

	// Static stuff, applies to the app so static
	private final static Object mLock = new Object();
	static public String m_GooglePlayPublicKey = null;
	/**
	 * Values stored in m_DownloadState and returned by getDownloadState; the state is static, so
	 * every instance shares it.
	 */
	private final static int GOOGLE_EXPANSION_NOT_DOWNLOADING = 0;
	private final static int GOOGLE_EXPANSIONS_DOWNLOADING = 1;
	private final static int GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED = 2;
	private final static int GOOGLE_EXPANSION_DOWNLOAD_FAILED = 3;
	private final static int GOOGLE_EXPANSION_DOWNLOAD_COMPLETE = 4;
	private static int m_DownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;


	/**
	 * Set by onCreate; the other methods dereference it, so calling them earlier throws
	 * NullPointerException, and the cast needs a NoFModBoot activity.
	 */
	private NoFModBoot mActivity = null;

	// This is our downloader client that communicates with the
	// downloader service
	private CDDownloaderClient mClient = null;

	// This is how the stub and the service communicate
	private IStub mDownloaderClientStub = null;
    private IDownloaderService mRemoteService = null;

    // Current size of the file being downloaded, composed of all files
    private long mCurFileSizeBytes = 0;


	public void onCreate(Activity activity, Bundle savedInstanceState, String googlePlayPublicKey)
	{
		mActivity = (NoFModBoot) activity;
		mClient = new CDDownloaderClient();
		m_GooglePlayPublicKey = googlePlayPublicKey;
	}

	public void onResume() {
		// Posted to the UI thread; the stub stays null until startDownload creates one, so
		// resuming before that does nothing.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mDownloaderClientStub != null) {
					mDownloaderClientStub.connect(mActivity);
				}
			}
		});
	}

	public void onStop() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mDownloaderClientStub != null) {
					mDownloaderClientStub.disconnect(mActivity);
				}
			}
		});
	}

	/**
	 * Builds <storage>/Android/obb/<package>/<main|patch>.<versionCode>.<package>.obb, e.g. main
	 * with versionCode 5 gives main.5.<package>.obb in the canonical folder. Returns an empty
	 * string when storage is not mounted, the folder is absent or canonicalisation fails; the file
	 * itself is never checked.
	 */
	public String getExpansionFilePath(boolean bMainExpansionFile, int versionCode)
	{
		String packageName = mActivity.getPackageName();
		String retPath = new String();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File packPath;
			File root = Environment.getExternalStorageDirectory();
			packPath = new File(root.toString() + "/Android/obb/" + packageName);
			if (packPath.exists()) {
				if (bMainExpansionFile) {
                    retPath = "main.";
				} else {
                    retPath = "patch.";
                }
                try {
                    retPath = packPath.getCanonicalPath() + "/" + retPath + versionCode + "." + packageName + ".obb";
                } catch (IOException e) {
                    Log.d(TAG, "getExpansionFilePath() \"" + packPath.toString() + "\" getCanonicalPath() failed");
                    e.printStackTrace();
                    retPath = "";
                }
			} else {
				Log.d(TAG, "getExpansionFilePath() \"" + packPath.toString() + "\" does not exist");
			}

		} else {
			Log.d(TAG, "getExpansionFilePath() No shared storage available");
		}
		return retPath;
	}

	/**
	 * Go through the motions of starting the download, the Google Play
	 * Licensing responce is handled in response
	 */
	public void startDownload()
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Reset before asking the library, so a poller does not see a complete or failed
				// state left from an earlier run.
				synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING; }

				// Notification taps reopen this activity, reusing a running instance rather than
				// stacking another; FLAG_UPDATE_CURRENT refreshes any pending intent already held
				// for request code 0.
				Intent notifierIntent = new Intent(mActivity, mActivity.getClass());
				notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent pendingIntent = PendingIntent.getActivity(
								mActivity, 
								0, 
								notifierIntent,
								PendingIntent.FLAG_UPDATE_CURRENT); 

				int startResult;

				try {
					startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity,
																							pendingIntent,
																							CDGoogleExpansionDownloaderService.class);
				}
				catch (PackageManager.NameNotFoundException e) {
					synchronized (mLock) {
						m_DownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
					}
					e.printStackTrace();
					return;
				}

				// If startResult != 0, we'll need to talk to the Service using
				// the IDownloaderClient interface
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					synchronized (mLock) { mCurFileSizeBytes = 0; }

					// Detach a stub from an earlier call so only one stays connected to the
					// activity.
					if (mDownloaderClientStub != null)
						mDownloaderClientStub.disconnect(mActivity);

					mDownloaderClientStub = 	DownloaderClientMarshaller.CreateStub(
																				mClient, 
																				CDGoogleExpansionDownloaderService.class);

					// Connecting leads the library to call onServiceConnected, which reads
					// mDownloaderClientStub, so it must be assigned first.
					mDownloaderClientStub.connect(mActivity);
				} else {
					// No downloads are needed
					synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE; }
				}
			}
		}); 
	}

	/**
	 * Read under the lock the callbacks write with, so a caller on another thread sees the latest
	 * value, one of the constants 0 to 4.
	 */
	public int getDownloadState() {
		synchronized (mLock) { return m_DownloadState; }
	}

	public long getCurFileSizeBytes() {
		synchronized (mLock) { return mCurFileSizeBytes;}
	}

    /**
     * Receives the library's callbacks; being an inner class lets it write the outer fields
     * directly.
     */
    public class CDDownloaderClient implements IDownloaderClient {
		@Override
		public void onServiceConnected(Messenger m) {
		       mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		       // Hands the service this stub's messenger so later state and progress messages
		       // reach this client.
		       mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		}

		@Override
		public void onDownloadStateChanged(int newState) {
	        // Maps the downloader service state codes onto our own states;
	        // unknown codes leave the current state unchanged
	        switch (newState) {
	        // For example, a code of 7 sets the paused state, while 0 or 20 reaches default and
	        // the previous state stays.
	        case 1:
	            synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING; }
	            break;

	        case 2:
	        case 3:
	        case 4:
	            synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSIONS_DOWNLOADING; }
	            break;

	        case 5:
	            synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE; }
	            break;

	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	            synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED; }
	            break;

	        case 15:
	        case 16:
	        case 17:
	        case 18:
	        case 19:
	            synchronized (mLock) { m_DownloadState = GOOGLE_EXPANSION_DOWNLOAD_FAILED; }
	            break;

	        default:
	            break;
	        }
		}

		@Override
		public void onDownloadProgress(DownloadProgressInfo progress) {
	        // Stores the overall progress figure reported by the service, not a per-file size;
	        // startDownload resets it to 0.
	        synchronized (mLock) { mCurFileSizeBytes = progress.mOverallProgress; }
		}
    }
}
