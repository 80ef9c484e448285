// Stand-in for com.facebook.UiLifecycleHelper of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties the active {@link Session} to a screen: while the screen is resumed, the session's state
 * changes reach the screen's callback.
 */
public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Makes sure there is an active session for the login button and the screen to work with.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// savedInstanceState is ignored here; the SDK's helper first restores a saved session from
		// it and only then makes a new one.
		synchronized (Session.class) {
			if (Session.getActiveSession() == null) {
				Session.setActiveSession(new Session(activity));
			}
		}
	}

	/**
	 * Starts relaying the active session's state changes to the callback.
	 */
	public void onResume() {
		synchronized (Session.class) {
			if (!Session.resumedHelpers.contains(this)) {
				Session.resumedHelpers.add(this);
			}
		}
	}

	/**
	 * Only results of a Facebook login screen would be for the session, and this stand-in signs
	 * in without one, so no result is its.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// no login screen is ever started, so there is no result to hand on
	}

	/**
	 * Stops relaying state changes while the screen is not in front.
	 */
	public void onPause() {
		synchronized (Session.class) {
			Session.resumedHelpers.remove(this);
		}
	}

	public void onDestroy() {
		onPause();
	}

	/**
	 * The active session lives as long as the process, so a re-created screen finds it again
	 * without anything saved here.
	 */
	public void onSaveInstanceState(Bundle outState) {
		// nothing to save: see above
	}

	Context getApplicationContext() {
		return activity.getApplicationContext();
	}

	void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (callback != null) {
			callback.call(session, state, exception);
		}
	}
}
