package com.ralverio.companionutil;

/**
 * Receives the session service's CALLBACK_RESULT_* results.
 */
interface ICompanionUtilSessionServiceCallback {

	void onResultReady(int command, Object result);
}
