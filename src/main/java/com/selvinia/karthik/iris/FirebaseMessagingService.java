/*
 * Turns each incoming push message into a local notification, using the message's "ID" data value
 * as both channel id and notification id.
 */
package com.selvinia.karthik.iris;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {



    NotificationManager notificationManager;
    NotificationCompat.Builder mBuilder;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Defaults are channel "1" with the new-messages text; an "ID" value replaces the channel,
        // and "2" switches the text to the request one.
        String channel_id = "1";
        String des="You have new messages";
        String id = remoteMessage.getData().get("ID");
        if (id != null) {
            channel_id = id;
        }
        if (channel_id.equals("2")) {
            des = "You have new request";
        }
        // Channels exist only from Android O on; creating a channel whose id already exists adds
        // no second one, so repeating this for each message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(channel_id, "iris", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(des);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(getColor(R.color.white));
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        mBuilder = new NotificationCompat.Builder(this, channel_id)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("iris")
                .setOnlyAlertOnce(true)
                .setContentText(des);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // The id must be a decimal integer string or parseInt throws; messages with the same ID
        // replace each other's notification, so ID "2" always posts notification 2.
        notificationManagerCompat.notify(Integer.parseInt(channel_id),mBuilder.build());

    }
}
