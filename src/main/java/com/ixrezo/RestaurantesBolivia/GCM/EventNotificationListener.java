/*
 * Turns incoming GCM intents into a single status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and reads the message type. Send-error and deleted types are
 * dropped, and ordinary data messages pass their "Notice" extra to sendNotification.
 * sendNotification bumps a process-wide counter and reposts under one fixed ID, so each message
 * replaces the last while the count shows how many arrived since resetNewEvents last zeroed it.
 * Every intent, handled or not, ends by releasing the wake lock held through GcmBroadcastReceiver.
 */
package com.ixrezo.RestaurantesBolivia.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixrezo.RestaurantesBolivia.New_login_activity;
import com.ixrezo.RestaurantesBolivia.R;

public class EventNotificationListener extends IntentService {
    /**
     * Used for every post, so each message updates one notification rather than adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    /**
     * Static, so the tally carries across service instances within the process; only
     * resetNewEvents zeroes it.
     */
    private static int newEventsCount = 0;

    public EventNotificationListener() {
        super("EventNotificationListener");
    }
    
    public static void resetNewEvents() {
    	newEventsCount = 0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages are ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
            	String eventDescription = extras.getString("Notice");
            	// A missing "Notice" extra passes null as the text.
            	sendNotification(eventDescription);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    private void sendNotification(String eventDescription) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping starts New_login_activity, and setAutoCancel below clears the notification on
        // that tap.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, New_login_activity.class), 0);
        
        // Incremented before building, so the shown number includes this message.
        newEventsCount++;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
        .setSmallIcon(R.drawable.icon)
        .setContentTitle("Restaurantes Bolivia")
        .setContentText(eventDescription)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true);
        // A lone message shows no number; the second since the last reset shows 2, the third 3.
        if (newEventsCount > 1)
        	mBuilder.setNumber(newEventsCount);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
