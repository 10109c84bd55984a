/*
 * Receives Firebase data messages, reads launch, mid, alert, badge and sound from the data map,
 * and passes them with the whole map to PnoteUtil.generateNotification. Below Android 8.0 it also
 * calls PnoteUtil.playSound, while the deleted and sent callbacks only log.
 */
package com.calvotor.pnote;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PnoteFcmListenerService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
      Log.d("Pnote","onMessageReceived");
      Map<String, String> params = message.getData();
      String launch = params.get("launch");
      String mid = params.get("mid");
      String alert = params.get("alert");
      // Badge is 0 when the key is absent; a value such as "3" gives 3, and non-numeric text makes
      // parseInt throw NumberFormatException.
      int badge = params.get("badge") != null ? Integer.parseInt(params.get("badge")) : 0;
      String sound = params.get("sound");

      // Messages without an alert key are only logged.
      if (alert != null) {
        PnoteUtil.generateNotification(this, alert, badge, sound, launch, mid, params);

        // From Android 8.0 the notification channel plays the sound
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          PnoteUtil.playSound(this, sound);
        }
      }
  }

  @Override
  public void onDeletedMessages() {
      Log.d("Pnote","onDeletedMessages:");
  }

  @Override
  public void onMessageSent(String msgId) {
      Log.d("Pnote","onMessageSent:"+msgId);
  }
}
