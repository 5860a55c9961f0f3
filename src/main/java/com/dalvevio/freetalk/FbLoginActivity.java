/*
 * Opens a Facebook session with profile, friends and email permissions and, once it is open,
 * fetches /me and returns the user's id and name to the caller. Every outcome ends in
 * finishWithUser, which always sets RESULT_OK, so the caller tells success from failure only by
 * whether a userId extra is present. Callback states that are neither open nor carry an exception
 * do nothing, and the activity waits for the next state change.
 */
package com.dalvevio.freetalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.Arrays;

/**
 * Logs in with Facebook and returns the user's id and name as the extras userId and userName.
 * A failed login returns no extras.
 */
public class FbLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Session.openActiveSession(this, true, Arrays.asList("public_profile", "user_friends", "email"),
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// An open session may be reported more than once; each report starts
						// another /me request.
						if (state.isOpened()) {
							fetchUser(session);
						} else if (exception != null) {
							finishWithUser(null, null);
						}
					}
				});
	}

	private void fetchUser(Session session) {
		new Request(session, "/me", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				GraphObject user = response.getGraphObject();
				// A response with no graph object, or a user without an id, counts as a failed
				// login. A missing name is not checked and is returned as null.
				if (user == null || user.getProperty("id") == null) {
					finishWithUser(null, null);
				} else {
					// The id goes through toString because the graph object's property need not be
					// a String. The name is cast directly.
					finishWithUser(user.getProperty("id").toString(), (String) user.getProperty("name"));
				}
			}
		}).executeAsync();
	}

	private void finishWithUser(String userId, String userName) {
		Intent result = new Intent();
		if (userId != null) {
			result.putExtra("userId", userId);
			result.putExtra("userName", userName);
		}
		// Failures also return RESULT_OK, with an Intent that has no extras.
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
