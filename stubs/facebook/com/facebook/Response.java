// Stand-in for com.facebook.Response of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

/**
 * The answer to a {@link Request}: no error means the request was served.
 */
public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	/**
	 * @return the error of the request, or null when it succeeded
	 */
	public final FacebookRequestError getError() {
		return error;
	}
}
