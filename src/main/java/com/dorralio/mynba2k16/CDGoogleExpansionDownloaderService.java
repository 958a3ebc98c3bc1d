package com.dorralio.mynba2k16;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the expansion files: the licence check uses the Google Play public key the glue was
 * given, and its alarm restarts it through CDGoogleExpansionDownloaderAlarmReceiver.
 */
public class CDGoogleExpansionDownloaderService extends DownloaderService {
	@Override
	public String getPublicKey() {
		return CDGoogleExpansionGlue.m_GooglePlayPublicKey;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return CDGoogleExpansionDownloaderAlarmReceiver.class.getName();
	}
}
