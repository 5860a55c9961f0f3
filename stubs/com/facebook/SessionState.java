/*
 * Stand-in for the Facebook SDK's session state (a sign-in service, not rebuilt).
 */
package com.facebook;

public enum SessionState {
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
