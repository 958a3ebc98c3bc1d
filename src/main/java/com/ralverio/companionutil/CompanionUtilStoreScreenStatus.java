/*
 * Keeps one process-wide screen status value and comment viewer on-air flag behind a lazily
 * created singleton. Every access takes the instance lock, and clear() resets both values to their
 * initial zero and false.
 */
package com.ralverio.companionutil;

/**
 * Holds the last screen status and the comment viewer's on-air state the console sent.
 */
class CompanionUtilStoreScreenStatus {
	private static CompanionUtilStoreScreenStatus sInstance;

	private int mStatus;
	private boolean mCommentViewerOnAir;

	static synchronized CompanionUtilStoreScreenStatus getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreScreenStatus();
		}
		return sInstance;
	}

	synchronized void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Reads under the same lock as the setter, so it sees the latest completed write.
	 */
	synchronized boolean isCommentViewerOnAir() {
		return mCommentViewerOnAir;
	}

	synchronized void setCommentViewerOnAir(boolean onAir) {
		mCommentViewerOnAir = onAir;
	}

	synchronized void clear() {
		mStatus = 0;
		mCommentViewerOnAir = false;
	}
}
