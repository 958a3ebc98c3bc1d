package com.draratro.snei.np.android.sso.client.internal.util;

import android.text.TextUtils;

/**
 * The NP environment the client works in, for the whole process. It starts at the default
 * environment that SsoClientManager.get logs.
 */
public class EnvStore {

    private static final EnvStore INSTANCE = new EnvStore();

    private String env = "e1-np";

    private EnvStore() {
    }

    public static EnvStore getInstance() {
        return INSTANCE;
    }

    public synchronized String getEnv() {
        return env;
    }

    /**
     * An empty name is refused, so getEnv never returns null.
     */
    public synchronized boolean setEnv(String env) {
        if (TextUtils.isEmpty(env)) {
            return false;
        }
        this.env = env;
        return true;
    }
}
