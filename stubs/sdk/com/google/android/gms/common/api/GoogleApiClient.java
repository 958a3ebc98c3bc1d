/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (the client
 * of the GoogleApiClient era): connect() ends, on the main looper, in onConnected or in
 * onConnectionFailed, as PlayServicesState.connectResult says. Only the members the project uses.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesState;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        /**
         * One client is made per builder, so every build() call returns that same client, unlike
         * Play services, which makes a new one each time.
         */
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        /**
         * The API and scope are ignored here; Play services records them, and its build() throws
         * when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setViewForPopups(View view) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;
    /** Counts connects and disconnects, so that a disconnect drops the answer of an earlier connect. */
    private int mAttempt;

    private GoogleApiClient() {
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        final int attempt = ++mAttempt;
        mHandler.post(new Runnable() {
            public void run() {
                if (attempt != mAttempt) {
                    return;
                }
                mConnecting = false;
                ConnectionResult result = PlayServicesState.connectResult;
                if (result.getErrorCode() == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mAttempt++;
        mConnecting = false;
        mConnected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
