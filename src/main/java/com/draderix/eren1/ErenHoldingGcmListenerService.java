/*
 * Turns each incoming GCM push message into a system notification that opens SplashActivity when
 * tapped. onMessageReceived reads the "alert" text and an optional "campaignId" string from the
 * bundle and passes them to generateNotification, which is public and static so any Context can
 * post one. A campaign id of -1 means none, and only ids above -1 are put into the launch intent
 * as a long extra. Every notification is posted under id 0, so a new one replaces any still
 * showing.
 */
package com.draderix.eren1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.draderix.eren1.activities.SplashActivity;

public class ErenHoldingGcmListenerService extends GcmListenerService {

    private static final String TAG = ErenHoldingGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("alert");
        long campaignId = -1;
        if (data.containsKey("campaignId")) {
            // A non-numeric value makes parseLong throw NumberFormatException, which is not caught
            // here.
            campaignId = Long.parseLong(data.getString("campaignId"));
        }
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "CampaignId: " + campaignId);
        generateNotification(this, message, campaignId);
    }

    public static void generateNotification(Context context, String message, long campaignId) {
        int icon = R.mipmap.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        if (campaignId > -1) {
            notificationIntent.putExtra("campaignId", campaignId);
        }
        // These flags start SplashActivity with the activities above it, or in its task, cleared,
        // so a tap leads through the splash screen again.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent
        // whose extras are replaced by the newest, so an earlier campaignId is overwritten;
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notification from the shade when the user taps it.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(intent)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(context.getString(R.string.app_name))
                .setWhen(when)
                .getNotification();
        notificationManager.notify(
                0, notification);
    }

}
