/*
 * Runs blocking request-and-response exchanges with the SSO service over Android IPC, turning the
 * service's asynchronous callback into a synchronous return. invoke binds on first use and waits
 * on lock until onServiceConnected or onServiceDisconnected sets connected. It then sends the
 * request with this object as the callback and waits until onResponse stores a result or the
 * service disconnects. When an Activity is given and the response carries an intent, it starts
 * that activity and waits for a second onResponse. All mutable fields change under lock, and close
 * cancels any pending call and unbinds, so the next invoke binds again.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.ssoservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;
import com.draratro.snei.np.android.sso.share.util.NpLog;

/**
 * Protects access to {@link ISsoService} from multiple threads.
 * <p>
 * Provides an IPC session between caller and the SsoService.
 * <p>
 * "invoke" provides block type request.
 *
 */
public class SsoServiceSession extends ISsoServiceResponse.Stub implements ServiceConnection {
    private final Context context;

    private final Intent intent;

    /**
     * Monitor for every wait and notify in this class; the three callbacks wake invoke through
     * notifyAll on it.
     */
    private final Object lock;

    /**
     * Cached service proxy, reused across calls; null means invoke must bind first. It is set only
     * in onServiceConnected and cleared on disconnect or close.
     */
    private ISsoService service = null;

    /**
     * Last callback pair of token and response bundle; only the second element is ever handed back
     * to callers.
     */
    private Pair<Bundle, Bundle> response = null;

    /**
     * Copy of the service's acknowledgement for the call in flight, kept so close can pass it to
     * cancel; null when nothing is pending.
     */
    private Bundle pendingRequest = null;

    /**
     * Set by both connection callbacks, so it ends the bind wait and also cuts the response wait
     * short when the service goes away; invoke resets it before each wait.
     */
    private boolean connected = false;

    private boolean responseReceived = false;

    /**
     * Whether bindService has been asked, so close unbinds even after the service disconnected.
     */
    private boolean bound = false;

    public SsoServiceSession(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.lock = new Object();
    }

    private Pair<Bundle, Bundle> getResponse() {
        return response;
    }

    private void setResponse(Pair<Bundle, Bundle> response) {
        this.response = response;
        this.responseReceived = true;
    }

    /**
     * Must run before each request or activity start, or a result left from the previous exchange
     * would end the next wait at once.
     */
    private void clearResponse() {
        this.response = null;
        this.responseReceived = false;
    }

    private boolean hasResponse() {
        return responseReceived;
    }

    protected Intent getIntent() {
        return intent;
    }

    /**
     * Returns the service's response bundle, or the activity's result bundle when activity is
     * non-null and the response holds an intent. With a null activity, as getAccountDigest passes,
     * any returned intent is ignored.
     */
    public Bundle invoke(Activity activity, Bundle request) throws NpamReasonCodeException {
        try {
            ISsoService thisService = this.service;

            NpLog.d("SsoServiceSession", String.format("[%08X] invoke.1", hashCode()));

            if (thisService == null) {
                synchronized (lock) {
                    this.connected = false;
                    // A false return means no binding was started, so there is nothing to wait for
                    // and nothing to unbind later.
                    if (this.context.bindService(this.getIntent(), this, Context.BIND_AUTO_CREATE) == false) {
                        throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_BIND_FAILED, "bindService");
                    } else {
                        this.bound = true;
                        // The loop absorbs spurious wakeups; wait releases lock so the connection
                        // callbacks can get in.
                        while (!this.connected) {
                            lock.wait();
                        }
                    }

                    // Can still be null if the connected component differs from the intent's or a
                    // disconnect came first; that case fails just below.
                    thisService = this.service;
                    this.connected = false;
                }
            }

            if (thisService == null) {
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_BIND_FAILED, "null service");
            }

            NpLog.d("SsoServiceSession", String.format("[%08X] invoke.2", hashCode()));

            // Copied so the caller's bundle does not get the callback entry added.
            Bundle incoming = new Bundle(request);

            // set Response object to the Request bundle
            incoming.putParcelable("TnA", new SsoServiceResponse(this));

            Pair<Bundle, Bundle> serviceResponse;
            synchronized (lock) {
                this.connected = false;
                this.pendingRequest = null;
                this.clearResponse();

                try {
                    // The bundle returned here is not the result: it must hold a nonzero int under
                    // "M8j" and is kept for cancel, while the result comes later through
                    // onResponse.
                    incoming = thisService.invoke(incoming);
                    if (incoming == null) {
                        throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_UNKNOWN_TASK);
                    }

                    // A zero or missing value fails with the code stored under "9qz", or
                    // UNKNOWN_TASK if that is absent too.
                    if (incoming.getInt("M8j", 0) == 0) {
                        throw new NpamReasonCodeException(incoming.getInt("9qz",
                            CommonReasonCode.SSO_SERVICE_PR_C_UNKNOWN_TASK), "no request id returned");
                    }
                    pendingRequest = new Bundle(incoming);
                } catch (RemoteException e) {
                    throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVOKE_FAILED, "invoke", e);
                }

                // Ends on a response or a disconnect; after a disconnect the response stays null
                // and the call fails with "null response".
                while (!this.connected && !this.hasResponse()) {
                    lock.wait();
                }

                // Cleared so close no longer tries to cancel a finished call.
                this.pendingRequest = null;

                serviceResponse = this.getResponse();
            }

            NpLog.d("SsoServiceSession", String.format("[%08X] invoke.3", hashCode()));

            if (serviceResponse == null) {
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVALID_RESPONSE, "null response");
            }

            // The token, the first element of the pair, is not used.
            request = serviceResponse.second;

            if (request == null) {
                throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVALID_RESPONSE, "null response bundle");
            }

            if (activity != null) {
                // An intent under "intent" means the result comes from that activity rather than
                // from this response.
                Intent startActivityRequest = request.getParcelable("intent");
                if (startActivityRequest != null) {
                    NpLog.d("SsoServiceSession", String.format("[%08X] invoke.4", hashCode()));

                    Pair<Bundle, Bundle> activityResult;
                    synchronized (lock) {
                        this.clearResponse();

                        // The activity gets the same callback object, so its result also arrives
                        // through onResponse.
                        startActivityRequest.putExtra("TnA", new SsoServiceResponse(
                            this));

                        try {
                            activity.startActivity(startActivityRequest);
                        } catch (ActivityNotFoundException e) {
                            throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_ACTIVITY_NOT_FOUND, "start activity", e);
                        }

                        // Unlike the service wait, a disconnect does not end this one; only
                        // onResponse does.
                        while (!this.hasResponse()) {
                            lock.wait();
                        }

                        activityResult = this.getResponse();
                    }

                    NpLog.d("SsoServiceSession", String.format("[%08X] invoke.5", hashCode()));

                    if (activityResult == null) {
                        throw new NpamReasonCodeException(CommonReasonCode.SSO_SERVICE_PR_C_INVALID_RESPONSE, "null response activity result");
                    }

                    request = activityResult.second;
                }
            }

            return request;
        } catch (InterruptedException e) {
            // An interrupt during any of the three waits lands here and is reported as a user
            // cancel.
            throw new NpamReasonCodeException(CommonReasonCode.USER_CANCELED, "interrupted", e);
        }

    }

    /**
     * Cancels the call in flight if any, unbinds when bindService succeeded, and drops the proxy
     * so the next invoke binds again.
     */
    public void close() {
        NpLog.d("SsoServiceSession", String.format("[%08X] close", hashCode()));

        synchronized (lock) {
            if (this.service != null) {
                if (this.pendingRequest != null) {
                    try {
                        NpLog.d("SsoServiceSession",
                            String.format("[%08X] close: Cancel incompleted service call.", hashCode()));
                        this.service.cancel(this.pendingRequest);
                    } catch (RemoteException e) {
                        // can't do anything
                    } finally {
                        this.pendingRequest = null;
                    }
                }
            }
            if (this.bound) {
                this.context.unbindService(this);
                // Reset so a second close does not unbind twice.
                this.bound = false;
            }

            this.service = null;
        }
    }

    /**
     * Reached from the service or the started activity through the SsoServiceResponse wrapper;
     * stores both bundles and wakes every waiter in invoke.
     */
    @Override
    public void onResponse(Bundle token, Bundle response) throws RemoteException {
        NpLog.d("SsoServiceSession", String.format("[%08X] onResponse", hashCode()));

        synchronized (lock) {
            this.setResponse(new Pair<Bundle, Bundle>(token, response));
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder service) {
        NpLog.d("SsoServiceSession", String.format("[%08X] onServiceConnected", hashCode()));

        synchronized (lock) {
            // A connection to any other component leaves service null, but connected is still set
            // so invoke stops waiting and fails with "null service".
            if (this.getIntent().getComponent().equals(component)) {
                this.service = ISsoService.Stub.asInterface(service);
            }
            this.connected = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        NpLog.d("SsoServiceSession", String.format("[%08X] onServiceDisconnected", hashCode()));

        synchronized (lock) {
            // Clearing the proxy makes the next invoke bind again, and setting connected ends a
            // pending response wait; bound stays true, so close still unbinds.
            this.service = null;
            this.connected = true;
            lock.notifyAll();
        }
    }

}
