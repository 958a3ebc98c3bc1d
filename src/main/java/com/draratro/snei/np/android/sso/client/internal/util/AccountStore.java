package com.draratro.snei.np.android.sso.client.internal.util;

import android.text.TextUtils;

/**
 * The NP environment the client works in, for the whole process. It starts at the default
 * environment that SsoClientManager.get logs.
 */
public class AccountStore {

    private static final AccountStore INSTANCE = new AccountStore();

    private String account = "e1-np";

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        return INSTANCE;
    }

    public synchronized String getAccount() {
        return account;
    }

    /**
     * An empty name is refused, so getAccount never returns null.
     */
    public synchronized boolean setAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        this.account = account;
        return true;
    }
}
