// Stand-in for com.facebook.FacebookAuthorizationException of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

/**
 * Reported to the session callbacks when a login cannot be authorized.
 */
public class FacebookAuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
