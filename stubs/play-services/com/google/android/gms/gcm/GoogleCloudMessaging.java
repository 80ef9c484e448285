// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (a device service for push messages).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Registers the app for push messages and tells the kind of a received message. Nothing goes on
 * the network: the registration id is made from the app's package and the sender ids.
 */
public class GoogleCloudMessaging {

	/** A message sent to the app. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** The server deleted messages the device had not fetched. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** A message the app sent could not be delivered. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		return new GoogleCloudMessaging(appContext != null ? appContext : context);
	}

	/**
	 * @return the registration id of this app for the senders, the same for the same package and
	 * senders
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id");
		}
		// The real register blocks on the GCM servers and can throw IOException; this one never
		// throws it and builds the id locally.
		return "APA91-" + context.getPackageName() + "-" + TextUtils.join(",", senderIds);
	}

	/**
	 * @return the kind of a received message: its "message_type" extra, a plain message when it
	 * has none
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
