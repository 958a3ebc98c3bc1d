/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:FacebookException): the error a login
 * or dialog ends in.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
