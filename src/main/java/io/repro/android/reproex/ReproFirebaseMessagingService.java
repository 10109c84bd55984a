package io.repro.android.reproex;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import io.repro.android.Repro;

public class ReproFirebaseMessagingService extends FirebaseMessagingService {
    static final String TAG = "ReproExtension";
    static final String RECIEVER_GAMEOBJECT_NAME = "PushNotificationManager";
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG ,"Token:"+s);
        Repro.setPushRegistrationID(s);
        UnityPlayer.UnitySendMessage(RECIEVER_GAMEOBJECT_NAME ,"OnNewToken",s);
    }
}
