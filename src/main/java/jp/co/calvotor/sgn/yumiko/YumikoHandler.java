/*
 * Relays Android activity lifecycle events to the Unity side of the app. Each callback first
 * writes a debug log entry under TAG. It then calls UnityPlayer.UnitySendMessage on the object
 * named "context", passing its own name as the method and an empty string as the argument. A
 * script on that object can then react to start, restart, resume, pause, stop, destroy and
 * low-memory events.
 */
package jp.co.calvotor.sgn.yumiko;

import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnDestroy;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnLowMemory;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnPause;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnRestart;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnResume;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnStart;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnStop;
import com.unity3d.player.UnityPlayer;

/**
 * The seven Callback interfaces pair one to one with the seven overridden methods below.
 */
public class YumikoHandler extends ActivityPlugin implements
        CallbackOnLowMemory, CallbackOnStart, CallbackOnRestart, CallbackOnResume, CallbackOnPause, CallbackOnStop, CallbackOnDestroy {
    /**
     * Log tag for every message this class writes through DebugLog.
     */
    private static String TAG = "YumikoHandler";

    /**
     * Hands the hook straight to ActivityPlugin, since this class keeps no instance state of its
     * own.
     */
    public YumikoHandler(ActivityPluginHook hook) {
        super(hook);
    }

    @Override
    public void onStart() {
        DebugLog.d(TAG, "onStart");

        // The Unity receiver must be named exactly "context" and have a method named onStart,
        // because both names are matched as given.
        UnityPlayer.UnitySendMessage("context", "onStart", "");

    }

    @Override
    public void onRestart() {
        DebugLog.d(TAG, "onRestart");
        UnityPlayer.UnitySendMessage("context", "onRestart", "");
    }

    @Override
    public void onResume() {
        DebugLog.d(TAG, "onResume");
        UnityPlayer.UnitySendMessage("context", "onResume", "");
    }

    @Override
    public void onPause() {
        DebugLog.d(TAG, "onPause");
        UnityPlayer.UnitySendMessage("context", "onPause", "");
    }

    @Override
    public void onStop() {
        DebugLog.d(TAG, "onStop");
        UnityPlayer.UnitySendMessage("context", "onStop", "");
    }

    @Override
    public void onDestroy() {
        DebugLog.d(TAG, "onDestroy");
        UnityPlayer.UnitySendMessage("context", "onDestroy", "");
    }

    @Override
    public void onLowMemory() {
        DebugLog.d(TAG, "onLowMemory");
        // Forwarded the same way as the other six events, with onLowMemory as the method name.
        UnityPlayer.UnitySendMessage("context", "onLowMemory", "");
    }
}
