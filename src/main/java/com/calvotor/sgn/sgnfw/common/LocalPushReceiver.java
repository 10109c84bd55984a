/*
 * Receives the alarms set by LocalPush and turns each into a status-bar notification, then plays
 * the optional sound. The notification's tap target and small icon come from
 * LocalPush.InitForNotification. Its title comes from the app_name string and its large icon from
 * the app_icon drawable. The sound is looked up by name among the app's raw resources.
 */
package com.calvotor.sgn.sgnfw.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalPushReceiver extends BroadcastReceiver {
	private static final String TAG = "LocalPushBroadRcv";

	@Override
	public void onReceive(Context context, Intent intent) {
		analyzeIntent(context, intent);
	}

	protected void analyzeIntent(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String message = extras.getString(LocalPush.KEY_MESSAGE);
		String sound = extras.getString(LocalPush.KEY_SOUND);
		// A missing id becomes 0, so such broadcasts share notification slot 0.
		int pushId = extras.getInt(LocalPush.KEY_PUSH_ID, 0);
		generateNotification(context, pushId, message);

		if (sound != null) {
			// Raw resource names have no file extension, so only the last one is cut. For example,
			// "alert.mp3" becomes "alert" and "a.b.wav" becomes "a.b".
			int period_index = sound.lastIndexOf(".");
			if (period_index != -1) {
				sound = sound.substring(0, period_index);
			}
			// getIdentifier returns 0 when no raw resource has that name, and then no sound is
			// played.
			int audio_id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
			if (audio_id != 0) {
				MediaPlayer mediaPlayer = MediaPlayer.create(context, audio_id);
				if (mediaPlayer != null) {
					// The player frees itself when playback ends, since nothing else keeps a
					// reference to release it.
					mediaPlayer.setOnCompletionListener(MediaPlayer::release);
					mediaPlayer.start();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private static void generateNotification(Context context, int pushId, String message) {
		try {
			LocalPush.ForNotification config = LocalPush.InitForNotification(context);

			int largeIconResId = context.getResources().getIdentifier("app_icon", "drawable",
					context.getPackageName());
			Bitmap largeIconBm = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
			// If the app_icon bitmap cannot be decoded, no notification is posted. analyzeIntent
			// still goes on to play the sound.
			if (largeIconBm == null) {
				Log.e(TAG, "Bitmap for @drawable/app_icon not found.");
				return;
			}
			int smallIconResId = config.getSmallIconResource();
			// Falls back to the large icon's resource when the manifest gives no small icon.
			if (smallIconResId == 0) {
				smallIconResId = largeIconResId;
			}

			CharSequence contentTitle = context.getString(context.getResources().getIdentifier("app_name", "string",
					context.getPackageName()));

			Intent intent = new Intent(context, config.getActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one content
			// PendingIntent for the launch activity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			long when = System.currentTimeMillis();

			Notification notification;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentTitle(contentTitle).setContentText(message).setContentIntent(contentIntent).setWhen(when)
					.setLargeIcon(largeIconBm).setSmallIcon(smallIconResId).setAutoCancel(true);
			notification = builder.build();
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Using pushId as the notification id makes a later push with the same id replace the
			// one already shown.
			manager.notify(pushId, notification);
		} catch (Exception e) {
			// Any failure, including a ClassNotFoundException from the meta-data lookup, is only
			// logged. The sound step in analyzeIntent still runs.
			Log.e(TAG, "Exception:" + e.toString());
		}
	}

}
