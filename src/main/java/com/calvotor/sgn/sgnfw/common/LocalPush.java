/*
 * Schedules and cancels local push notifications for a Unity app through AlarmManager, and reads
 * the manifest settings used to display them. registerLocalPush stores the push id, message and
 * optional sound as extras on an alarm that broadcasts to LocalPushReceiver at the given time, and
 * unregisterLocalPush removes the alarm for an id. Both run their work on the UI thread of the
 * current Unity activity. InitForNotification is called by the receiver when an alarm fires, so
 * the launch activity and small icon can be set in the manifest instead of in code.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class LocalPush {
    /**
     * These keys are shared with LocalPushReceiver, which reads the same extras back from the
     * broadcast intent.
     */
    static final String KEY_PUSH_ID = "push_id";
    static final String KEY_MESSAGE = "message";
    static final String KEY_SOUND = "sound";

    /**
     * ローカルプッシュ登録
     */
    public static void registerLocalPush(final int pushId, final String message, final long unixTime, final String sound) {
        // UnityPlayer.currentActivity must be set when this is called; it provides the context and
        // the thread for the work below.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
                intent.putExtra(KEY_PUSH_ID, pushId);
                intent.putExtra(KEY_MESSAGE, message);
                if (sound != null) {
                    intent.putExtra(KEY_SOUND, sound);
                }

                // The request code is pushId, so each id gets its own PendingIntent; registering
                // the same id again updates its extras and the alarm replaces the earlier schedule.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                        pushId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP measures time in wall-clock milliseconds since the epoch, so unixTime
                // must be in milliseconds, not seconds. The device is woken when it is reached.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        unixTime,
                        pendingIntent);
            }
        });
    }

    /**
     * ローカルプッシュ登録解除
     */
    public static void unregisterLocalPush(final int pushId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No extras are needed here because PendingIntent matching ignores extras. The
                // same target class plus the same pushId request code finds the PendingIntent that
                // registerLocalPush created.
                Intent intent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                        pushId,
                        intent,
                        0);
                // Cancelling the PendingIntent stops later lookups from returning it, and the
                // AlarmManager call removes the pending alarm for this id.
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);
            }
        });
    }

    /**
     * 通知用の設定が問題ないか確認し、ForNotificationを返す。
     *
     * @throws ClassNotFoundException
     */
    public static ForNotification InitForNotification(Context context) throws ClassNotFoundException {
        ForNotification ret = new ForNotification();
        PackageManager pm = context.getPackageManager();

        // A ClassNotFoundException from Class.forName is not caught and reaches the caller. A
        // missing meta-data name ends up in the catch below.
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appinfo == null || appinfo.metaData == null) {
                // Without meta-data the result keeps its defaults: a null activity class and icon
                // 0.
                return ret;
            }

            Bundle meta = appinfo.metaData;
            String activity_name = meta.getString("jp.co.calvotor.sgn.common.local_push.launch_activity");
            if (activity_name == null) {
                // This is thrown so the catch below handles it. The result then returns with a
                // null activity class and no icon set.
                throw new PackageManager.NameNotFoundException("Launch Activity name not found in meta-data");
            }

            Class<?> activity_class = Class.forName(activity_name);
            ret.setActivityClass(activity_class);

            // If this key is missing the value is 0, which the receiver reads as "use the app
            // icon".
            int smallIconId = meta.getInt("jp.co.calvotor.sgn.common.local_push.small_icon", 0);
            ret.setSmallIconResource(smallIconId);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Holds the notification settings read from meta-data. Defaults are null and 0 when
     * InitForNotification stops early.
     */
    public static class ForNotification {
        private Class<?> activityClass;
        private int smallIconResource;

        public Class<?> getActivityClass() {
            return activityClass;
        }

        public void setActivityClass(Class<?> activityClass) {
            this.activityClass = activityClass;
        }

        public int getSmallIconResource() {
            return smallIconResource;
        }

        public void setSmallIconResource(int smallIconResource) {
            this.smallIconResource = smallIconResource;
        }

    }

}
