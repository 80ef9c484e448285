/*
 * Simulates push delivery. push broadcasts the receive intent in the app's package category, runs
 * pending work so the receiver can start EventNotificationListener, and then runs that service by
 * hand with the intent it was given. The test checks that a lost-messages push shows nothing, that
 * one message makes a notification opening the launcher, and that a second message replaces it
 * under the same id with a count of 2.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixrezo.RestaurantesBolivia.GCM.EventNotificationListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTest {

	/** Google Play services delivers a push message to the app, whose receiver hands it to the service. */
	static void push(String type, String notice) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message_type", type).putExtra("Notice", notice));
		// Runs the pending broadcast before reading the started service; without this the service
		// queue could still be empty.
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EventNotificationListener.class.getName(), started.getComponent().getClassName());
		// The test creates and starts the service itself from the captured intent, with flags 0
		// and start id 1.
		Robolectric.buildService(EventNotificationListener.class, started).create().startCommand(0, 1);
	}

	@Test
	public void aPushMessageIsNotifiedCountingSeveralAndOpensTheLauncher() {
		// Resets the listener's static event count so earlier tests cannot change the counts
		// checked here.
		EventNotificationListener.resetNewEvents();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		push("deleted_messages", "perdido");
		push("gcm", "Nueva promoción en Pizzería Illimani");
		waitUntil("the notification", () -> notifications.getNotification(EventNotificationListener.NOTIFICATION_ID) != null);
		Notification first = notifications.getNotification(EventNotificationListener.NOTIFICATION_ID);
		assertEquals("Restaurantes Bolivia", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Nueva promoción en Pizzería Illimani", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The first shown message carries a number of 0. The deleted_messages push before it
		// neither set the text nor counted.
		assertEquals(0, first.number);
		assertEquals(New_login_activity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		push("gcm", "Su reserva está confirmada");
		// After the second message the count jumps to 2, and the text is replaced by the newest
		// message.
		waitUntil("the second one counted", () -> notifications.getNotification(EventNotificationListener.NOTIFICATION_ID).number == 2);
		assertEquals("Su reserva está confirmada", notifications.getNotification(EventNotificationListener.NOTIFICATION_ID)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Both messages use the same NOTIFICATION_ID, so only one notification remains.
		assertEquals(1, notifications.size());
	}
}
