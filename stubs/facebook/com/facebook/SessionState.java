// Stand-in for com.facebook.SessionState of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

/**
 * The states a {@link Session} goes through, from creation to closing.
 */
public enum SessionState {
	/**
	 * Unlike the SDK, there is no CREATED_TOKEN_LOADED state.
	 */
	CREATED(false, false),
	OPENING(false, false),
	OPENED(true, false),
	OPENED_TOKEN_UPDATED(true, false),
	CLOSED_LOGIN_FAILED(false, true),
	CLOSED(false, true);

	private final boolean opened;
	private final boolean closed;

	SessionState(boolean opened, boolean closed) {
		this.opened = opened;
		this.closed = closed;
	}

	/**
	 * @return true when the session holds a usable token
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * @return true when the session was closed or its login failed
	 */
	public boolean isClosed() {
		return closed;
	}
}
