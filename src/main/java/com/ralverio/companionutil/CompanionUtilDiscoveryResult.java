package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of startDiscovery, handed to the host with NOTIFY_DISCOVERY: the consoles found, and the
 * error (-1 ok / 3 error), detail error and reason (0 ok / 1 no Wi-Fi or start failed).
 */
public class CompanionUtilDiscoveryResult {
	private final List<CompanionUtilServerData> mServers = new ArrayList<CompanionUtilServerData>();
	private int mError;
	private int mDetailError;
	private int mReason;

	public int getError() {
		return mError;
	}

	public int getDetailError() {
		return mDetailError;
	}

	public int getReason() {
		return mReason;
	}

	public synchronized List<CompanionUtilServerData> getServers() {
		return new ArrayList<CompanionUtilServerData>(mServers);
	}

	void setError(int error) {
		mError = error;
	}

	void setDetailError(int detailError) {
		mDetailError = detailError;
	}

	void setReason(int reason) {
		mReason = reason;
	}

	synchronized void addServer(CompanionUtilServerData serverData) {
		mServers.remove(serverData);
		mServers.add(serverData);
	}

	synchronized void deleteServer(CompanionUtilServerData serverData) {
		mServers.remove(serverData);
	}

	synchronized void changeServer(CompanionUtilServerData serverData) {
		int index = mServers.indexOf(serverData);
		if (index < 0) {
			mServers.add(serverData);
		} else {
			mServers.set(index, serverData);
		}
	}
}
