/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook.login:LoginResult): a login's success.
 * The new token is the current AccessToken by then.
 */
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
