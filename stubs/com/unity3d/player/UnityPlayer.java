/*
 * Stand-in for the Unity host (com.unity3d.player.UnityPlayer), which no registry serves.
 * It holds the activity that the game runs in and logs each message sent to a Unity object,
 * under the tag "UnitySendMessage", so that a run shows what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
