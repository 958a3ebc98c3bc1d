/*
 * Declares one method for each console packet type. Each of these takes that packet's parsed
 * object. socketCloseCallback carries no payload. loadDebugSettings is the one method that hands a
 * value back to its caller instead of receiving one.
 */
package com.ralverio.companionutil;

/**
 * Receives each packet the console sends in a CompanionUtilSession, and the socket's close.
 */
interface ICompanionUtilSessionCallback {

	void loginResultCallback(CompanionUtilPacketLoginResult result);

	void logoutResultCallback(CompanionUtilPacketLogoutResult result);

	void bootResultCallback(CompanionUtilPacketBootResult result);

	/**
	 * A separate packet type from bootResultCallback's, so an implementer handles both.
	 */
	void bootResult2Callback(CompanionUtilPacketBootResult2 result);

	void oskStartResultCallback(CompanionUtilPacketOSKStartResult result);

	void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings result);

	void oskControlCallback(CompanionUtilPacketOSKControl result);

	void standbyResultCallback(CompanionUtilPacketStandbyResult result);

	void httpdStatusCallback(CompanionUtilPacketHttpdStatus result);

	void screenStatusCallback(CompanionUtilPacketScreenStatus result);

	void serverStatusCallback(CompanionUtilPacketServerStatus result);

	/**
	 * Carries no packet; it signals only that the socket closed.
	 */
	void socketCloseCallback();

	void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult result);

	void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment result);

	/**
	 * Takes its own packet type, distinct from the full new-comment packet above.
	 */
	void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf result);

	void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent result);

	/**
	 * Debug settings of the session (packet encryption, application version), or null for none.
	 */
	CompanionUtilDebugSetting loadDebugSettings();
}
