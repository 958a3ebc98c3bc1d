/*
 * Stand-in for the Adjust Android SDK 4.x config (see Adjust.java): it keeps the app token and
 * the environment it is made with.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getEnvironment() {
        return environment;
    }
}
