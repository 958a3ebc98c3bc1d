package com.ralverio.companionutil.web;

/**
 * The base URL of a web API group (NP service id).
 */
public class CompanionUtilBaseUrl {
	public String url;
}
