/*
 * Broadcast receiver that, when an alarm intent arrives, asks the expansion downloader library to
 * restart CDGoogleExpansionDownloaderService if a download is still required; a
 * NameNotFoundException is only printed.
 */
package com.dorralio.mynba2k16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CDGoogleExpansionDownloaderAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CDGoogleExpansionDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}
}
