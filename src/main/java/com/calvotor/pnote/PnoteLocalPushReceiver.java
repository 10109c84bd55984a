/*
 * Receives the broadcasts that PnoteUtil.registerLocalPush schedules through AlarmManager. It
 * reads the message, sound, push id and badge extras and hands them to PnoteUtil to post a
 * notification.
 */
package com.calvotor.pnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PnoteLocalPushReceiver extends BroadcastReceiver {
    static final String KEY_BADGE = "badge";
    static final String KEY_MESSAGE = "message";
    static final String KEY_SOUND = "sound";
    static final String KEY_PUSH_ID = "push_id";

    @Override
    public void onReceive(Context context, Intent intent) {

        analyzeIntent(context, intent);
    }

    /**
     * IntentからPnoteで扱うデータを取り出して通知を作る
     */
    protected void analyzeIntent(Context context, Intent intent) {
        Bundle  extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        String message = extras.getString(KEY_MESSAGE);
        String sound = extras.getString(KEY_SOUND);
        // A missing id or badge defaults to 0, and a badge of 0 leaves the notification number
        // unset.
        int pushId = extras.getInt(KEY_PUSH_ID, 0);
        int badge = extras.getInt(KEY_BADGE, 0);
        // Without a message nothing is shown or played.
        if (message != null) {
            PnoteUtil.generateNotification(context, pushId, message, badge, sound);
            // From Android O the sound is attached to the notification channel in createChannel,
            // so it is played by hand only on older versions.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                PnoteUtil.playSound(context, sound);
            }
        }
    }
}
