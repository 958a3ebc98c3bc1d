package com.ralverio.companionutil;

/**
 * PSN error codes of a server's error answer, the same as the web API's: 0x82000000 + the
 * server's error code when there is one, else 0x82F00000 + the HTTP status.
 */
class CompanionUtilSceServerError {
	private static final int SERVER_ERROR_CODE_BASE = 0x82000000;
	private static final int HTTP_STATUS_CODE_BASE = 0x82F00000;

	static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int errorCode, int httpStatus) {
		if (errorCode != 0) {
			return SERVER_ERROR_CODE_BASE + errorCode;
		}
		return HTTP_STATUS_CODE_BASE + httpStatus;
	}
}
