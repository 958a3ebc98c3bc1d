/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a downloader client hears from the service, through its stub. */
public interface IDownloaderClient {
    /** The service is asking the licence server where the files are. */
    int STATE_FETCHING_URL = 3;
    /** The licence server refused: no download. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
