/*
 * Stand-in for the Facebook SDK's login session (a sign-in service, not rebuilt): a session opens
 * at once with the permissions asked for.
 */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session activeSession;

    private final List<String> permissions;
    private final StatusCallback callback;
    private SessionState state = SessionState.OPENED;

    private Session(List<String> permissions, StatusCallback callback) {
        this.permissions = new ArrayList<String>(permissions);
        this.callback = callback;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * This stub opens the session at once with no login step, ignoring allowLoginUI, unlike the
     * Facebook SDK, which can show its login UI first.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            List<String> permissions, StatusCallback callback) {
        activeSession = new Session(permissions, callback);
        callback.call(activeSession, activeSession.state, null);
        return activeSession;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        callback.call(this, state, null);
    }

    public void close() {
        state = SessionState.CLOSED;
    }
}
