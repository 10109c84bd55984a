package com.calvotor.sgn.sgnfw.common;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Robolectric's ActivityManager answers no process memory info; this one answers 300 kB of PSS.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo info = new Debug.MemoryInfo();
		info.dalvikPss = 100;
		info.nativePss = 200;
		return new Debug.MemoryInfo[] {info};
	}
}
