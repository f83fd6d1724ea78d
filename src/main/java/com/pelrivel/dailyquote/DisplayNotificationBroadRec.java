/*
 * On each broadcast, wraps a launch of MainActivity in a PendingIntent, builds a notification
 * titled with the app's name, and hands it to the NotificationManager.
 */
package com.pelrivel.dailyquote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the daily notification when the alarm that QuoteFragment arms fires. A tap on it opens
 * MainActivity and clears it.
 */
public class DisplayNotificationBroadRec extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_info_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notificationText))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the fixed id 0 replaces any earlier notification from this receiver, so
        // only one is ever showing.
        manager.notify(0, notification);
    }
}
