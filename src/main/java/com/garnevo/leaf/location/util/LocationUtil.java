/*
 * Sends log messages both to a Unity scene object and to Android logcat, but only when the running
 * app's package is flagged debuggable. Initialize must run first to store the target object and
 * method names. Until then, UnitySendMessageWrapper skips the Unity call and logs an error
 * instead. isDebuggable reads the flags of the current Unity activity's package again on every
 * call.
 */
package com.garnevo.leaf.location.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocationUtil {
	public static String TAG = "Location";

	private static String _unityCallbackObjectName, _logMethodName;

	public static void Initialize(String unityCallbackObjectName, String logMethodName){
		_unityCallbackObjectName = unityCallbackObjectName;
		_logMethodName = logMethodName;
	}
	public static void Log(String message){

		if(LocationUtil.isDebuggable()) {
			LocationUtil.UnitySendMessageWrapper(_logMethodName, message);
			Log.d(TAG, message);
		}
	}

	public static void LogError(String message){

		if(LocationUtil.isDebuggable()) {
			LocationUtil.UnitySendMessageWrapper(_logMethodName, message);
			Log.e(TAG, message);
		}
	}


	/**
	 * Both names must be non-null, so a call made before Initialize, or with a null method name,
	 * never reaches Unity.
	 */
	public static void UnitySendMessageWrapper(String methodName, String message){
		if(_unityCallbackObjectName != null && methodName != null) {
			UnityPlayer.UnitySendMessage(_unityCallbackObjectName, methodName, message);
			return;
		}

		if(isDebuggable())
			Log.e(TAG, "Do not Send UnityMessage. Please Check Parameter _unityCallbackObjectName == " +_unityCallbackObjectName+ " , methodName == " + methodName);
	}


	public static boolean isDebuggable() {
		Context context = UnityPlayer.currentActivity;
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo;

		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			return false;
		}
		// FLAG_DEBUGGABLE is a single bit, so any nonzero result of the mask means the app is
		// marked debuggable.
		return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
}
