/*
 * Stand-in for the Facebook SDK's lifecycle helper (a sign-in service, not rebuilt): the session
 * stand-in needs no lifecycle calls.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
