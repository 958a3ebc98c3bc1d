/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** A client's end of the link to the downloader service. */
public interface IStub {
    void connect(Context c);

    void disconnect(Context c);

    Messenger getMessenger();
}
