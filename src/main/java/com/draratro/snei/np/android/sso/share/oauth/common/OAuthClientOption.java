/*
 * Carries optional prompt, state and nonce values for an authorization request, each null until
 * set. isValid returns true for any token type, whichever values are set.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

public class OAuthClientOption {
	
	private String prompt = null;
	private String state = null;
	private String nonce = null;

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public boolean isValid(int authTokenType) {
		return true;
	}
}
