/*
 * Registers for GCM off the main thread in doInBackground. It gets a registration id, sends it
 * with the user id to the server through Utils.fetchStringFromWS, and then stores the id together
 * with the app version in private preferences. As with any AsyncTask, each instance can be
 * executed only once.
 */
package com.ixrezo.RestaurantesBolivia.GCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.IOException;

/**
 * Registers the device for push messages: gets a registration id from GCM, sends it to the
 * server for the given user and stores it, with the app version it belongs to, where the login
 * screens look for it.
 */
public class RegisterApp extends AsyncTask<Void, Void, String> {

	private static final String TAG = "RegisterApp";

	/** Project number of the app's push sender. */
	private static final String SENDER_ID = "482916370154";

	private static final String REGISTER_USER_DEVICE_URL = "/JsMobileUser2/registerUserDevice/";

	/** Keys read by the login screens' getRegistrationId. */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private Context context;
	private GoogleCloudMessaging gcm;
	private int appVersion;
	private String idMobileUser;

	/**
	 * @param context the application context; the registration is stored in the preferences file
	 *            named after its class, as the login screens read it
	 */
	public RegisterApp(Context context, GoogleCloudMessaging gcm, int appVersion, String idMobileUser) {
		this.context = context;
		this.gcm = gcm;
		this.appVersion = appVersion;
		this.idMobileUser = idMobileUser;
	}

	/**
	 * @return the server's answer ("Added" or "Duplicated"), or null when GCM or the server failed
	 */
	@Override
	protected String doInBackground(Void... params) {
		String regid;
		try {
			// A null gcm from the constructor is fetched here, on the background thread, because
			// register is a blocking network call.
			if (gcm == null)
				gcm = GoogleCloudMessaging.getInstance(context);
			regid = gcm.register(SENDER_ID);
		} catch (IOException e) {
			Log.w(TAG, "GCM registration failed: " + e);
			return null;
		}
		// An empty or missing id stops the work before the server is called, so nothing is stored
		// and the caller gets null, the same as on a failure.
		if (regid == null || regid.isEmpty())
			return null;

		StringBuilder url = new StringBuilder("http://www.dining-app.example/admin");
		// Example: id abc and user 42 append /JsMobileUser2/registerUserDevice/abc/1/42 to the
		// base address; the 1 is a fixed path segment.
		url.append(REGISTER_USER_DEVICE_URL)
			.append(regid)
			.append("/1/")
			.append(idMobileUser);
		String response = Utils.fetchStringFromWS(url.toString());

		// The id is valid for GCM whatever the server answered; New_sign sends a stored id to the
		// server again on every login.
		storeRegistrationId(regid);
		return response;
	}

	/**
	 * Both keys are written in one commit, so the stored version always belongs to the stored id.
	 * commit writes synchronously, which is acceptable on this background thread.
	 */
	private void storeRegistrationId(String regid) {
		SharedPreferences prefs = context.getSharedPreferences(context.getClass().getSimpleName(),
				Context.MODE_PRIVATE);
		prefs.edit()
			.putString(PROPERTY_REG_ID, regid)
			.putInt(PROPERTY_APP_VERSION, appVersion)
			.commit();
	}
}
