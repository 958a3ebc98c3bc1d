/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:HttpMethod).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
