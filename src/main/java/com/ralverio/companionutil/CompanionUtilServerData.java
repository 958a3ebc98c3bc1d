/*
 * Holds one discovered console and, after connectAndStartGame, the outcome written through the
 * package setters. Identity rests on guid alone: equals and hashCode both use it, and two records
 * with null guids are equal. A record therefore still matches when its name, address or status
 * change. toString leaves out the running app name and the title id.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * A console found by the discovery, and the result of connectAndStartGame.
 * Two records are equal when their guids are.
 */
public class CompanionUtilServerData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String guid;
	private String name;
	private String ipAddress;
	private int port;
	/** 1 running, 2 standby */
	private int status;
	/** -1 success, 0 cancel or other, 3 failure, 100 no data */
	private int error;
	private int detailError;
	private String runningAppName;
	private String connectableGameNpTitleId;

	/**
	 * This constructor sets no port or status, so both stay 0. That matches neither the 1 nor the
	 * 2 the list adapter shows.
	 */
	public CompanionUtilServerData(String guid, String name, String ipAddress, int error) {
		this.guid = guid;
		this.name = name;
		this.ipAddress = ipAddress;
		this.error = error;
	}

	/**
	 * A discovered console starts with error 0 and detailError 0 until they are set.
	 */
	CompanionUtilServerData(String guid, String name, String ipAddress, int port, int status) {
		this(guid, name, ipAddress, 0);
		this.port = port;
		this.status = status;
	}

	String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	int getPort() {
		return port;
	}

	public int getStatus() {
		return status;
	}

	public int getError() {
		return error;
	}

	void setError(int error) {
		this.error = error;
	}

	public int getDetailError() {
		return detailError;
	}

	void setDetailError(int detailError) {
		this.detailError = detailError;
	}

	public String getRunningAppName() {
		return runningAppName;
	}

	void setRunningAppName(String runningAppName) {
		this.runningAppName = runningAppName;
	}

	public String getConnectableGameNpTitleId() {
		return connectableGameNpTitleId;
	}

	void setConnectableGameNpTitleId(String connectableGameNpTitleId) {
		this.connectableGameNpTitleId = connectableGameNpTitleId;
	}

	/**
	 * True when the started game is one of the caller's titles.
	 */
	public boolean isConnectableGame() {
		// Any non-null id counts, an empty one included.
		return connectableGameNpTitleId != null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CompanionUtilServerData)) {
			return false;
		}
		String other = ((CompanionUtilServerData) o).guid;
		return guid == null ? other == null : guid.equals(other);
	}

	@Override
	public int hashCode() {
		// A null guid hashes to 0, which agrees with equals treating two null guids as equal.
		return guid == null ? 0 : guid.hashCode();
	}

	@Override
	public String toString() {
		return "guid[" + guid + "],name[" + name + "],ip[" + ipAddress + "],port[" + port + "],status[" + status
				+ "],error[" + error + "],detailError[" + detailError + "]";
	}
}
