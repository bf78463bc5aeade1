/*
 * Posts a notification with the given title and text on the "readcaps" channel; the ID is always
 * 101, so each call replaces the one shown before.
 */
package net.dorlelio.readcaps;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MyNotification
{
    static String CHANNEL_ID = "readcaps";
    private static int notificationId = 101;

    public static void show(Context ctx, String title, String text)
    {
        // 通知を作る
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // 通知
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        notificationManager.notify(notificationId, builder.build());
    }
}
