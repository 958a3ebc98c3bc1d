/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook.login:LoginBehavior).
 */
package com.facebook.login;

public enum LoginBehavior {
    SSO_ONLY,
    SSO_WITH_FALLBACK
}
