/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a client asks of the downloader service, through a proxy. */
public interface IDownloaderService {
    /** Hands the service the client's messenger; the service answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
