/*
 * Builds and posts notifications for a Unity game, and schedules or cancels local ones through
 * AlarmManager. registerLocalPush stores the id, message, badge and sound as extras on a broadcast
 * to PnoteLocalPushReceiver, which calls generateNotification when the alarm fires.
 * generateNotification resolves the launch activity from manifest meta-data, puts launch and
 * message id extras on the tap intent, and on Android O and later creates the channel first. When
 * that activity is opened from a notification, handleIntent sends those extras to the Unity
 * object. The static hideNotification flag suppresses posting for all callers.
 */
package com.calvotor.pnote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class PnoteUtil {
    public static final String TAG = "Pnote";
    private static final String NOTIFICATION_KEY_LAUNCH = "com.calvotor.pnote.launch";
    private static final String NOTIFICATION_KEY_MID = "com.calvotor.pnote.mid";
    private static final String NOTIFICATION_CHANNEL_NAME = "com.calvotor.pnote.channel_name";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "com.calvotor.pnote.channel_discription";

    /**
     * Unity object that receives Pnote's messages.
     */
    static final String UNITY_OBJECT_NAME = "Pnote";

    /**
     * Sends to the Unity GameObject named by UNITY_OBJECT_NAME; method is the script method to
     * call and message is its single string argument.
     */
    static void UnitySendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, method, message);
    }

    /**
     * An intent from a tapped notification carries its launch and message id extras; they go to
     * Unity's OnLaunchedFromNotification as {"launch":...,"mid":...}. Other intents are ignored.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        if (intent == null || (!intent.hasExtra(NOTIFICATION_KEY_LAUNCH) && !intent.hasExtra(NOTIFICATION_KEY_MID))) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("launch", intent.getStringExtra(NOTIFICATION_KEY_LAUNCH));
            json.put("mid", intent.getStringExtra(NOTIFICATION_KEY_MID));
        } catch (JSONException e) {
            // A JSON failure is only logged, and Unity is still sent whatever was put before it.
            Log.e(TAG, "handleIntent", e);
        }
        UnitySendMessage("OnLaunchedFromNotification", json.toString());
    }

    /**
     * The flag is static and process-wide. Once it is set true, every generateNotification call
     * returns early, alarm-driven local pushes included, until hideNotification(false) resets it.
     */
    private static boolean hideNotification;

    /**
     * 通知を表示しないようにする。
     */
    public static void hideNotification(boolean hideFlag) {
        hideNotification = hideFlag;
    }

    static void generateNotification(Context context, int pushId, String message, int badge, String sound) {
        // This is the local-push path: it has no launch or message id extras and no gcmData, so
        // the title falls back to the app name and no expanded style is used.
        generateNotification(context, pushId, message, badge, sound, null, null, null);
    }

    static void generateNotification(Context context, String message, int badge, String sound, String launch, String messageId, Map<String, String> gcmData) {
        // This path always posts with id 0, so notify replaces any notification already shown
        // under id 0, including a local push registered with pushId 0.
        generateNotification(context, 0, message, badge, sound, launch, messageId, gcmData);
    }

    static void generateNotification(Context context, int pushId, String message, int badge, String sound, String launch, String messageId, Map<String, String> gcmData) {
        if (hideNotification) {
            return;
        }

        // Meta-data is read again from the package manager on every call. Without a launch
        // activity name the notification has nothing to open, so nothing is posted.
        final PnoteMetaData pnoteMetaData = new PnoteMetaData(context);
        if(pnoteMetaData.launchActivityClassName == null)
        {
            Log.e(TAG, "cannot find com.calvotor.pnote.launch_activity");
            return;
        }

        Class<?> activityClass;
        try
        {
            // The meta-data value must be a fully qualified class name.
            activityClass = Class.forName(pnoteMetaData.launchActivityClassName);
        }
        catch(ClassNotFoundException cnfe)
        {
            Log.e(TAG, "invalid activity class name", cnfe);
            return;
        }

        Intent intent = new Intent(context, activityClass);
        // Only non-null values are put, so handleIntent can tell a notification tap from other
        // launches by whether these keys are present.
        if (launch != null) {
            intent.putExtra(NOTIFICATION_KEY_LAUNCH, launch);
        }
        if (messageId != null) {
            intent.putExtra(NOTIFICATION_KEY_MID, messageId);
        }
        // If the launch activity is already on top, it is reused rather than stacked, and the
        // extras arrive through its new-intent callback.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent, and its extras are replaced by those of the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // com.calvotor.pnote.channel_name と com.calvotor.pnote.channel_discription に設定して欲しいチャンネル名とメッセージ
            // を文字列リソースとして AndroidMenifest.xml の pnote のmeta-data官僚に入れてください。
            String channelName = "";
            // Empty strings are the fallback when the meta-data entry or its string resource id is
            // missing.
            String channelDescription = "";
            ApplicationInfo application = null;
            try
            {
                application = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch(PackageManager.NameNotFoundException nameExp)
            {
                Log.e(TAG, nameExp.getMessage());
            }

            if(application !=null)
            {
                // The meta-data values are string resource ids. getInt gives 0 when a key is
                // absent, and 0 keeps the empty default.
                int nameResId = application.metaData.getInt(NOTIFICATION_CHANNEL_NAME);
                if(nameResId != 0)
                {
                    channelName = context.getResources().getString(nameResId);
                }

                int descriptionResId = application.metaData.getInt(NOTIFICATION_CHANNEL_DESCRIPTION);
                if(descriptionResId != 0)
                {
                    channelDescription = context.getResources().getString(descriptionResId);
                }
            }

            // NOTIFICATION_CHANNEL_IDは自分で適当にstringで定義してください。
            int resId = context.getResources().getIdentifier("NOTIFICATION_CHANNEL_ID", "string", context.getPackageName());
            // The id is looked up by resource name rather than through a generated R class, so it
            // resolves against the context's own package.
            String channelId = context.getResources().getString(resId);

            notificationBuilder.setChannelId(channelId);
            // The builder refers to the channel only by id, so the channel must exist before
            // notify runs at the end; it is created again on every call.
            createChannel(context, channelId, channelName, channelDescription, sound);
        }

        int smallIcon = pnoteMetaData.smallIconId;
        // A meta-data icon of 0 means none was configured, so the drawable named app_icon in the
        // app's package is used instead.
        if(smallIcon == 0)
        {
            smallIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        Log.d(TAG, "app_icon:" + smallIcon);
        notificationBuilder.setSmallIcon(smallIcon);
        int appName;
        String title = null;
        String subtext = null;
        String infoText = null;
        boolean useStyle = false;
        String bigContentTitle = null;
        String bigContentText = null;
        String summaryText = null;
        // The gcmData keys are optional. Each missing or empty value leaves the matching builder
        // field unset.
        if (gcmData != null) {
            title = gcmData.get("title");
            subtext = gcmData.get("subtext");
            infoText = gcmData.get("info");
            bigContentTitle = gcmData.get("big-content-title");
            bigContentText = gcmData.get("big-text");
            summaryText = gcmData.get("summary-text");
        }

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Only the default vibration is requested; no default sound is set on the builder.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        // A missing or empty title becomes the app_name string resource, looked up by name in the
        // context's package.
        if (title == null || title.isEmpty()) {
            appName = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            Log.d(TAG, "appName:" + appName);
            title = context.getString(appName);

        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        notificationBuilder.setWhen(System.currentTimeMillis());

        // A badge of 0 or below leaves the notification number unset.
        if (badge > 0) {
            notificationBuilder.setNumber(badge);
        }
        if (subtext != null && !subtext.isEmpty())
        {
            notificationBuilder.setSubText(subtext);
        }

        if (infoText != null && !infoText.isEmpty())
        {
            notificationBuilder.setContentInfo(infoText);
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        if (bigContentTitle != null && !bigContentTitle.isEmpty())
        {
            useStyle = true;
            style.setBigContentTitle(bigContentTitle);
        }

        // The content text was already set from the original message above, so big-text replaces
        // it only in the expanded view. For example, message "Sale" with big-text "Sale ends at
        // noon" shows "Sale" collapsed and "Sale ends at noon" expanded.
        if(bigContentText != null && !bigContentText.isEmpty())
        {
            useStyle = true;
            message = bigContentText;
        }
        style.bigText(message);

        if (summaryText != null && !summaryText.isEmpty()) {
            useStyle = true;
            style.setSummaryText(summaryText);
        }

        // The style is attached only when a big title, big text or summary was given; otherwise
        // the plain notification is posted without it.
        if (useStyle) {
            notificationBuilder.setStyle(style);
        }

        notificationBuilder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an id that is already showing replaces that notification instead of adding
        // a new one.
        notificationManager.notify(pushId, notificationBuilder.build());
    }

    static void playSound(Context context, String soundName) {
        if (soundName == null) {
            return;
        }
        // The extension is dropped because raw resource names have none, so "chime.wav" looks up
        // the raw resource "chime". Only the part after the last dot is cut.
        int dotIndex = soundName.lastIndexOf(".");
        if (dotIndex != -1 ) {
            soundName = soundName.substring(0, dotIndex);
        }

        int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        // An unknown name yields id 0, and nothing is played.
        if (soundId == 0) {
            return;
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
        if (mediaPlayer != null) {
            // Releasing the player when playback ends frees it without the caller keeping a
            // reference.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String channelId, String channelName, String channelDescription, String soundName)
    {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The same id is used on every call. For an existing channel, the platform keeps its
        // original sound and importance and only updates the name and description.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        if(soundName != null)
        {
            // The extension is trimmed the same way as in playSound, so sound names resolve to the
            // same raw resources on both paths.
            int dotIndex = soundName.lastIndexOf(".");
            if (dotIndex != -1 ) {
                soundName = soundName.substring(0, dotIndex);
            }

            int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (soundId == 0)
            {
                // 指定したサウンドがない。
            }
            else
            {
                // Builds an android.resource URI from the package name and numeric resource id, so
                // the channel plays the bundled raw file.
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                channel.setSound(uri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
        }

        NotificationManager notificationManager =  context.getSystemService(NotificationManager.class);
        if(notificationManager != null)
        {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * ローカルプッシュを送ります。
     * @param pushId Unityで言うNotificationDataをNativePluginに渡すのに使う
     * @param message 送る文字列
     * @param unixTime 通知を送る時刻 epoch time(ミリ秒)
     * @param sound 指定したサウンドで通知を出す。nullならデフォルトのサウンド。
     * @param badge バッジの数。
     */

    public static void registerLocalPush(final int pushId, final String message, final long unixTime, final String sound, final int badge)
    {
        // Uses Unity's current activity, so this must be called while the Unity player has one.
        // The alarm is set on that activity's UI thread.
        final Activity activity = UnityPlayer.currentActivity;
        Log.d(TAG, "registerLocalPush: " + message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(activity.getApplicationContext(), PnoteLocalPushReceiver.class);
                intent.putExtra(PnoteLocalPushReceiver.KEY_PUSH_ID, pushId);
                intent.putExtra(PnoteLocalPushReceiver.KEY_MESSAGE, message);
                intent.putExtra(PnoteLocalPushReceiver.KEY_BADGE, badge);
                // Without a sound extra the receiver reads null, which skips the custom sound on
                // both the channel and the playSound paths.
                if(sound != null)
                {
                    intent.putExtra(PnoteLocalPushReceiver.KEY_SOUND, sound);
                }

                // pushId as request code keeps one alarm per id; a second registration with the
                // same id updates the PendingIntent's extras and replaces the earlier alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                if(am != null)
                {
                    // RTC_WAKEUP takes unixTime as wall-clock epoch milliseconds and wakes the
                    // device to deliver the broadcast.
                    am.set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntent);
                }
            }
        });
    }

    /**
     * 登録されているpushIdと同じIDを持つローカルプッシュを登録解除する。
     * @param pushId Androidでのローカルプッシュ通知に使用する
     */
    public static void unregisterLocalPush(final int pushId)
    {
        // Like registration, this needs Unity's current activity and runs on its UI thread.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // No extras are needed because extras do not count when PendingIntents are
                // matched. The same receiver component and request code pushId find the one that
                // registerLocalPush made.
                Intent intent = new Intent(activity.getApplicationContext(), PnoteLocalPushReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), pushId, intent, 0);
                // Cancelling the PendingIntent stops it from firing, and the AlarmManager cancel
                // then removes the alarm entry that matches it.
                pendingIntent.cancel();

                AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                if(alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
        });
    }

}
