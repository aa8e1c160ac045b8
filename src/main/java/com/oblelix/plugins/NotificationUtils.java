package com.oblelix.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The screen-capture notification: its channel, and whether this app may post notifications.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "capture";
    static final int NOTIFICATION_ID = 1;

    public static boolean isNotifyEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /** Posts a notification with this title on the capture channel, and returns it. */
    public static Notification createNotification(Context context, String title) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.capture_channel), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(title)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        return notification;
    }
}
