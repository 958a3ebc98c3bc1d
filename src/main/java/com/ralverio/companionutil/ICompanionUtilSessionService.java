package com.ralverio.companionutil;

/**
 * The session service as its clients in this process reach it (see
 * CompanionUtilSessionService.SessionServiceBinder).
 */
interface ICompanionUtilSessionService {

	void registerCallback(ICompanionUtilSessionServiceCallback cb);

	void unregisterCallback(ICompanionUtilSessionServiceCallback cb);

	/**
	 * Runs one of the service's SERVICE_COMMAND_* commands.
	 */
	String[] serviceCommand(int command, Object obj);
}
