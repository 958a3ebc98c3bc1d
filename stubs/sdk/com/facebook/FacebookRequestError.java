/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:FacebookRequestError): a Graph request's
 * error, with the body the server answered (null when no answer came).
 */
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
    private final JSONObject mRequestResultBody;

    public FacebookRequestError(JSONObject requestResultBody) {
        mRequestResultBody = requestResultBody;
    }

    public JSONObject getRequestResultBody() {
        return mRequestResultBody;
    }
}
