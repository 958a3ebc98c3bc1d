package com.draratro.snei.np.android.sso.client.internal.operation;

import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;

/**
 * One operation of a delegate, run by the OperationQueue off the main thread: checkState, then
 * execute, then onSuccess with its result or onError with what either of them threw. What onSuccess
 * returns, or onError returns or throws, completes the future.
 */
public abstract class OperationTask<V> {

    private final AccountManagerCallback<V> callback;
    private final Handler handler;

    public OperationTask() {
        this(null, null);
    }

    /**
     * The callback is run with the future on the handler, or on the main looper when the handler
     * is null.
     */
    public OperationTask(AccountManagerCallback<V> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    AccountManagerCallback<V> getCallback() {
        return callback;
    }

    Handler getHandler() {
        return handler;
    }

    protected void checkState(DelegateStateMachine state) throws IllegalStateException, NpamException {
    }

    protected abstract V execute(DelegateStateMachine state)
            throws OperationCanceledException, IOException, AuthenticatorException, NpamException;

    protected V onSuccess(DelegateStateMachine state, V result) {
        return result;
    }

    protected V onError(DelegateStateMachine state, Exception error) throws Exception {
        throw error;
    }
}
