/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:GraphResponse): the raw body of a Graph
 * request's answer, or its error.
 */
package com.facebook;

public class GraphResponse {
    private final String mRawResponse;
    private final FacebookRequestError mError;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        mRawResponse = rawResponse;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}
