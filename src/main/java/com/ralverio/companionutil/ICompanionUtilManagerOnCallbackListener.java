package com.ralverio.companionutil;

/**
 * Receives the result of a CompanionUtilManager call made with a callback (-1 = success).
 */
public interface ICompanionUtilManagerOnCallbackListener {

	void resultCallback(int result);
}
