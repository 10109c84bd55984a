/*
 * When Firebase issues a new push token, it is logged, registered with Repro, and forwarded to
 * Unity by calling OnNewToken on the PushNotificationManager GameObject with the token.
 */
package io.repro.android.reproex;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import io.repro.android.Repro;

public class ReproFirebaseMessagingService extends FirebaseMessagingService {
    static final String TAG = "ReproExtension";
    static final String RECEIVER_GAMEOBJECT_NAME = "PushNotificationManager";
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG ,"Token:"+token);
        Repro.setPushRegistrationID(token);
        UnityPlayer.UnitySendMessage(RECEIVER_GAMEOBJECT_NAME ,"OnNewToken",token);
    }
}
