/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:FacebookRequestError): a Graph request's
 * error, with the body the server answered (null when no answer came) and, when no answer came,
 * the message saying why.
 */
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
    private final JSONObject mRequestResultBody;
    private final String mErrorMessage;

    FacebookRequestError(JSONObject requestResultBody, String errorMessage) {
        mRequestResultBody = requestResultBody;
        mErrorMessage = errorMessage;
    }

    public JSONObject getRequestResultBody() {
        return mRequestResultBody;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
