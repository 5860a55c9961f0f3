/*
 * Stand-in for the Facebook SDK's request method (a sign-in service, not rebuilt).
 */
package com.facebook;

public enum HttpMethod {
    GET
}
