package com.calvotor.sgn.sgnfw.common;

import android.util.Log;

/**
 * Log output for the framework's plugins.
 */
public class DebugLog {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
