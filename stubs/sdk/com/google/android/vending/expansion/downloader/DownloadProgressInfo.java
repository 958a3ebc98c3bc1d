/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader;

/** Download progress; never sent here, since no download is granted. */
public class DownloadProgressInfo {
    /** Bytes downloaded so far, over all files. */
    public long mOverallProgress;
}
