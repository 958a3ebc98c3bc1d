package com.ralverio.companionutil;

/**
 * Receives the consoles a CompanionUtilDiscovery finds, loses or sees change.
 */
interface ICompanionUtilDiscoveryCallback {

	void addServer(CompanionUtilServerData serverData);

	void deleteServer(CompanionUtilServerData serverData);

	void changeServer(CompanionUtilServerData serverData);

	/**
	 * @return "ip,broadcast" of the Wi-Fi, or null when it can't be read
	 */
	String getWifiIpAddress();
}
