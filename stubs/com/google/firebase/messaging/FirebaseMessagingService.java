/*
 * Stand-in for Firebase Cloud Messaging's service base (Firebase is not served). The host calls
 * these methods when a message or a new token arrives; the defaults do nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    public void onMessageSent(String msgId) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
