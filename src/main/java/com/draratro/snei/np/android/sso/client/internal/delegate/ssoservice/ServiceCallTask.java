/*
 * Base for calls to the SSO service. Each task builds its own SsoRequestClient from the service
 * intent it is given, and subclasses use that client while they execute. Whether the task ends
 * with a result or an error, the client's session is closed after the base class post-processing.
 * Status checks turn the account manager cancel code into OperationCanceledException before the
 * remaining codes go to the base check.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.ssoservice;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.task.AsyncCallbackBase;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;

public abstract class ServiceCallTask<V> extends AsyncCallbackBase<V> {
    
    private static final String TAG = ServiceCallTask.class.getSimpleName();
    
    /**
     * Created per task, so tasks never share a client; the two post-execute hooks below close its
     * session.
     */
    private final SsoRequestClient client;

    public ServiceCallTask(Context context, Intent serviceIntent, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        
        this.client = new SsoRequestClient(context, serviceIntent);
    }

    public SsoRequestClient getClient() throws SecurityException {
        return client;
    }

    @Override
    public V postExecuteError(DelegateStateMachine fsm, Exception e) throws Exception {
        NpLog.d(TAG, "postExecute", e);
        
        try {
            // The finally block closes the session even when the base class rethrows the error.
            return super.postExecuteError(fsm, e);
            
        } finally {
            client.getSession().close();
        }
    }

    @Override
    public V postExecuteResult(DelegateStateMachine fsm, V result) {
        NpLog.d(TAG, "postExecute");
        
        try {
            // The session is closed after the base result handling, whether that returns or
            // throws.
            return super.postExecuteResult(fsm, result);
            
        } finally {
            client.getSession().close();
        }
    }

    @Override
    protected void checkStatus(int statusCode, String message)
            throws IOException, AuthenticatorException, OperationCanceledException {
        // Status 4 is reported as a cancellation.
        if (statusCode == AccountManager.ERROR_CODE_CANCELED) {
            throw new OperationCanceledException();
        }
        // Every other status code, including success, is judged by the base implementation.
        super.checkStatus(statusCode, message);
    }
}
