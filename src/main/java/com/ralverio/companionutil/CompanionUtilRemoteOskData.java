/*
 * Carries one error int back from the keyboard screen. It is Serializable so it can travel in the
 * result Intent's extras.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * Result of openRemoteOsk.
 */
public class CompanionUtilRemoteOskData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int error = 0;

	public int getError() {
		return error;
	}

	void setError(int error) {
		this.error = error;
	}
}
