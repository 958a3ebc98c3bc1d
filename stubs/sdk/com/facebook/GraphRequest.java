/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:GraphRequest). There is no Graph server
 * here: executeAndWait answers with the raw body or the error body that the stand-in's caller has
 * set for the request's path, and with a body-less error (as when no answer comes) for a path
 * nothing was set for. The token, parameters and method are not looked at.
 */
package com.facebook;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, GraphResponse> sAnswers = new HashMap<>();

    private final String mGraphPath;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        mGraphPath = graphPath;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null);
    }

    /** Sets the body the server answers for this path. */
    public static void answer(String graphPath, String rawResponse) {
        synchronized (sAnswers) {
            sAnswers.put(graphPath, new GraphResponse(rawResponse, null));
        }
    }

    /** Sets the error body the server answers for this path. */
    public static void answerError(String graphPath, JSONObject errorBody) {
        synchronized (sAnswers) {
            sAnswers.put(graphPath, new GraphResponse(null, new FacebookRequestError(errorBody, null)));
        }
    }

    static void clear() {
        synchronized (sAnswers) {
            sAnswers.clear();
        }
    }

    public static GraphResponse executeAndWait(GraphRequest request) {
        synchronized (sAnswers) {
            GraphResponse response = sAnswers.get(request.mGraphPath);
            return response != null ? response
                    : new GraphResponse(null, new FacebookRequestError(null, "No answer from the server for " + request.mGraphPath));
        }
    }
}
