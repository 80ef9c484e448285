// Stand-in for com.facebook.Session of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A Facebook login of the device's user. No account signs in by itself: only a user given through
 * {@link #setTestUser(String, String, String)} can open a session; with none, every login fails.
 * State changes of the active session reach, on the main thread, the callbacks of the resumed
 * {@link UiLifecycleHelper}s.
 */
public class Session {

	/**
	 * Hears the state changes of the active session.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Asks an open session for more permissions.
	 */
	public static final class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	/** Helpers between onResume and onPause; they hear the active session. */
	static final List<UiLifecycleHelper> resumedHelpers = new ArrayList<UiLifecycleHelper>();

	private static Session activeSession;

	/** The account of the device's user, null while none is signed up. */
	private static JSONObject deviceUser;

	/** Permissions the device's user has granted to the app so far. */
	private static final Set<String> grantedPermissions = new LinkedHashSet<String>();

	/** The application the session belongs to; only its screens hear the session. */
	private final Context appContext;

	private SessionState state = SessionState.CREATED;

	private JSONObject user;

	private final List<String> permissions = new ArrayList<String>();

	Session(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Test hook: gives the device a Facebook user, so that logins succeed as that user; null
	 * removes it, so that logins fail. Either way the app's earlier login is gone (no active
	 * session) and the new user has granted no permission yet.
	 */
	public static synchronized void setTestUser(String id, String name, String email) {
		activeSession = null;
		grantedPermissions.clear();
		if (id == null) {
			deviceUser = null;
			return;
		}
		try {
			JSONObject account = new JSONObject();
			account.put("id", id);
			account.put("name", name);
			if (email != null) {
				account.put("email", email);
			}
			deviceUser = account;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the session the app works with, or null when none was created
	 */
	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens a session without a login screen, which works only while the device has a user.
	 *
	 * @return the open active session, or null when no user is there to open one
	 */
	public static synchronized Session openActiveSessionFromCache(Context context) {
		// In the SDK this opens only from a token cached by an earlier login and otherwise returns
		// null; here any device user opens a session, with no earlier login needed.
		if (activeSession != null && activeSession.isOpened()) {
			return activeSession;
		}
		if (deviceUser == null) {
			return null;
		}
		Session session = new Session(context);
		activeSession = session;
		session.open(Collections.<String>emptyList());
		return session;
	}

	/**
	 * Logs in with the given read permissions, on a new active session unless the active one is
	 * still unopened. Used by the login button.
	 *
	 * @return the session being opened
	 */
	public static synchronized Session openActiveSession(Context context, List<String> readPermissions) {
		if (activeSession != null && activeSession.isOpened()) {
			return activeSession;
		}
		if (activeSession == null || activeSession.state != SessionState.CREATED) {
			activeSession = new Session(context);
		}
		activeSession.changeState(SessionState.OPENING, null);
		activeSession.open(readPermissions);
		return activeSession;
	}

	/**
	 * Signs the device's user in with the given permissions added to those granted before, or
	 * fails the login when the device has no user.
	 */
	private void open(List<String> readPermissions) {
		if (deviceUser == null) {
			changeState(SessionState.CLOSED_LOGIN_FAILED,
					new FacebookAuthorizationException("No Facebook user on this device"));
			return;
		}
		grantedPermissions.addAll(readPermissions);
		user = deviceUser;
		permissions.addAll(grantedPermissions);
		changeState(SessionState.OPENED, null);
	}

	public final SessionState getState() {
		synchronized (Session.class) {
			return state;
		}
	}

	public final boolean isOpened() {
		return getState().isOpened();
	}

	public final boolean isClosed() {
		return getState().isClosed();
	}

	/**
	 * @return the permissions granted to this session
	 */
	public final List<String> getPermissions() {
		synchronized (Session.class) {
			return Collections.unmodifiableList(new ArrayList<String>(permissions));
		}
	}

	JSONObject getUser() {
		synchronized (Session.class) {
			return user;
		}
	}

	/**
	 * Grants the requested publish permissions to this open session, which then reports
	 * OPENED_TOKEN_UPDATED.
	 */
	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		synchronized (Session.class) {
			if (!state.isOpened()) {
				throw new UnsupportedOperationException("The session is not open");
			}
			// Granted at once here; in the SDK, requestNewPublishPermissions opens Facebook's
			// permission dialog, and the grant arrives later, only if the user accepts.
			grantedPermissions.addAll(newPermissionsRequest.permissions);
			for (String permission : newPermissionsRequest.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			changeState(SessionState.OPENED_TOKEN_UPDATED, null);
		}
	}

	/**
	 * Closes this session (logout) and, when it is the active one, leaves no active session.
	 */
	public final void closeAndClearTokenInformation() {
		synchronized (Session.class) {
			if (!state.isClosed()) {
				changeState(SessionState.CLOSED, null);
			}
			permissions.clear();
			user = null;
			if (activeSession == this) {
				activeSession = null;
			}
		}
	}

	/**
	 * Sets the state and, when this is the active session, posts it to the callbacks of the
	 * resumed helpers of its application.
	 */
	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<UiLifecycleHelper> listeners;
		synchronized (Session.class) {
			if (activeSession != this) {
				return;
			}
			listeners = new ArrayList<UiLifecycleHelper>();
			for (UiLifecycleHelper helper : resumedHelpers) {
				if (helper.getApplicationContext() == appContext) {
					listeners.add(helper);
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (UiLifecycleHelper helper : listeners) {
					helper.onSessionStateChange(Session.this, newState, exception);
				}
			}
		});
	}
}
