/*
 * Delivers external SSO events to an optional listener, on the given Handler's thread when a
 * handler is set, and otherwise synchronously on the caller's thread.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientManager;

public class ExternalEventDispatcher {
    private final OnExternalSsoEventListener listener;
    private final Handler handler;

    public ExternalEventDispatcher(OnExternalSsoEventListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void dispatchEvent(final SsoClientManager.SsoEventType eventType, final Bundle extras) {
        // With no listener, every event is dropped. With a handler, the call is posted to run
        // later, and it receives the same extras Bundle reference.
        if (this.listener != null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onExternalSsoEvent(eventType, extras);
                    }
                });
            } else {
                this.listener.onExternalSsoEvent(eventType, extras);
            }
        }
    }
}
