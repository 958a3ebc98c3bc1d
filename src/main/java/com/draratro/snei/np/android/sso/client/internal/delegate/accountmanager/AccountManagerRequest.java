/*
 * Base for AsyncCallbackBase tasks that need the platform AccountManager, built from the context
 * supplied at construction.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.task.AsyncCallbackBase;

public abstract class AccountManagerRequest<V> extends AsyncCallbackBase<V> {

    private final Context context;

    public AccountManagerRequest(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        this.context = context;
    }

    /**
     * Looks the manager up on each call rather than caching it.
     */
    public AccountManager getAccountManager() throws SecurityException {
        return AccountManager.get(context);
    }

}
