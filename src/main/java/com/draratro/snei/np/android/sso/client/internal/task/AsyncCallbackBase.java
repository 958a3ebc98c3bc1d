package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.operation.OperationTask;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;

/**
 * The base of the delegates' operations, in steps that subclasses override: validate (before
 * running), doInBackground / execute (the work), and convertResult / convertError (what the
 * future gets). checkStatus, checkResult and handleApiException read the SSO service's answers.
 */
public abstract class AsyncCallbackBase<V> extends OperationTask<V> {

    public AsyncCallbackBase(AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
    }

    @Override
    protected void checkState(DelegateStateMachine fsm) throws IllegalStateException, NpamException {
        validate(fsm);
    }

    protected void validate(DelegateStateMachine fsm) throws IllegalStateException, NpamException {
    }

    protected V doInBackground(DelegateStateMachine fsm)
            throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
        return execute(fsm);
    }

    @Override
    protected V onSuccess(DelegateStateMachine fsm, V result) {
        return postExecuteResult(fsm, result);
    }

    @Override
    protected V onError(DelegateStateMachine fsm, Exception e) throws Exception {
        return postExecuteError(fsm, e);
    }

    public V postExecuteResult(DelegateStateMachine fsm, V result) {
        return convertResult(fsm, result);
    }

    public V postExecuteError(DelegateStateMachine fsm, Exception e) throws Exception {
        return convertError(fsm, e);
    }

    protected V convertResult(DelegateStateMachine fsm, V result) {
        return result;
    }

    protected V convertError(DelegateStateMachine fsm, Exception e) throws Exception {
        throw e;
    }

    /**
     * Turns an AccountManager error code into its exception, as AccountManager does.
     */
    protected void checkStatus(int statusCode, String message)
            throws IOException, AuthenticatorException, OperationCanceledException {
        switch (statusCode) {
        case AccountManager.ERROR_CODE_CANCELED:
            throw new OperationCanceledException(message);
        case AccountManager.ERROR_CODE_NETWORK_ERROR:
            throw new IOException(message);
        case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
            throw new UnsupportedOperationException(message);
        case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
            throw new IllegalArgumentException(message);
        default:
            throw new AuthenticatorException(message);
        }
    }

    /**
     * An answer with an AccountManager error code fails by checkStatus; one with a reason code or
     * an intent for the user is an ApiException.
     */
    protected void checkResult(Bundle result)
            throws ApiException, IOException, AuthenticatorException, OperationCanceledException {
        if (result == null) {
            throw new AuthenticatorException("null result");
        }
        if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
            checkStatus(result.getInt(AccountManager.KEY_ERROR_CODE),
                    result.getString(AccountManager.KEY_ERROR_MESSAGE));
        }
        if (result.containsKey("9qz") || result.containsKey(AccountManager.KEY_INTENT)) {
            throw new ApiException(result);
        }
    }

    /**
     * The service's error bundle is the operation's result: the caller reads the reason code, and
     * the intent when the user has to act.
     */
    protected Bundle handleApiException(ApiException e, Activity activity)
            throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
        return e.getData();
    }
}
