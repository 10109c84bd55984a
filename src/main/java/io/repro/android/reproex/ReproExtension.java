/*
 * Static helpers, called while UnityPlayer.currentActivity is set, read values for the Unity side:
 * the sender ID string resource looked up by name, and whether notifications can reach the user,
 * judged per channel and app-wide.
 */
package io.repro.android.reproex;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ReproExtension {
    public static String getSenderID() {
        Activity activity = UnityPlayer.currentActivity;
        int resId = activity.getResources().getIdentifier("gcm_defaultSenderId","string",activity.getPackageName());
        String senderId = activity.getResources().getString(resId);
        Log.d("ReproExtension","SenderId:"+senderId);
        return senderId;
    }
    public static boolean isNotificationEnabled() {
        Activity activity = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            int channelResId = activity.getResources().getIdentifier("NOTIFICATION_CHANNEL_ID","string",activity.getPackageName());
            NotificationChannel ch = notificationManager.getNotificationChannel(activity.getResources().getString(channelResId));
            // A channel set to IMPORTANCE_NONE reports off even when app-level notifications are
            // enabled; a missing channel falls through to the app-wide setting.
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            } else {
                return notificationManager.areNotificationsEnabled();
            }
        }

        // Below Android O this returns true without checking any setting.
        return true;
    }
}
