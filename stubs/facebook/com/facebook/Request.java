// Stand-in for com.facebook.Request of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to Facebook for a session: the signed-in user ("me") or a photo upload. It is answered
 * from the session itself; the answer reaches the callback on the main thread.
 */
public class Request {

	/**
	 * Hears the answer to a request.
	 */
	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * Hears the answer to a "me" request.
	 */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final String PICTURE_PARAM = "picture";

	private final Session session;
	private final GraphUserCallback graphUserCallback;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback graphUserCallback, Callback callback) {
		this.session = session;
		this.graphUserCallback = graphUserCallback;
		this.callback = callback;
	}

	/**
	 * @return a request for the user signed in to the session
	 */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	/**
	 * @return a request that posts the image to the user's photos; the "caption" parameter may be
	 * added before it runs
	 */
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, null, callback);
		request.parameters.putParcelable(PICTURE_PARAM, image);
		return request;
	}

	public final Bundle getParameters() {
		return parameters;
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? parameters : new Bundle();
	}

	/**
	 * Runs the request and hands its answer to the callback on the main thread.
	 */
	public final void executeAsync() {
		// Here the answer is built from the session's own state with no network call and posted to
		// the main looper; in the Facebook SDK, executeAsync sends the request to Facebook in the
		// background and returns a RequestAsyncTask.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (graphUserCallback != null) {
					completeMe();
				} else {
					completeUpload();
				}
			}
		});
	}

	private void completeMe() {
		JSONObject account = session != null && session.isOpened() ? session.getUser() : null;
		if (account == null) {
			graphUserCallback.onCompleted(null, new Response(new FacebookRequestError("The session is not open")));
			return;
		}
		try {
			graphUserCallback.onCompleted(new GraphUser(new JSONObject(account.toString())), new Response(null));
		} catch (JSONException e) {
			graphUserCallback.onCompleted(null, new Response(new FacebookRequestError(e.getMessage())));
		}
	}

	private void completeUpload() {
		FacebookRequestError error = null;
		if (session == null || !session.isOpened()) {
			error = new FacebookRequestError("The session is not open");
		} else if (!session.getPermissions().contains("publish_actions")) {
			error = new FacebookRequestError("The user has not granted publish_actions");
		} else if (parameters.getParcelable(PICTURE_PARAM) == null) {
			error = new FacebookRequestError("No picture to upload");
		}
		if (callback != null) {
			callback.onCompleted(new Response(error));
		}
	}
}
