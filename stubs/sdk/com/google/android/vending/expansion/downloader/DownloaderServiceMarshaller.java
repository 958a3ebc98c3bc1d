/*
 * Stand-in for the Google Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which Maven does not serve. Only the members
 * the game shell uses, written from its callers. No download is ever granted: the licence server
 * stand-in in impl.DownloaderService always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Builds a client's proxy to the downloader service's messenger. */
public class DownloaderServiceMarshaller {
    /** From a client to the service: replyTo is the client's messenger. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
