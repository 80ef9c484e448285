// Stand-in for com.facebook.FacebookRequestError of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

/**
 * The error a {@link Response} carries when its {@link Request} could not be served.
 */
public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
