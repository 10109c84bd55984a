/*
 * Reports device-wide available memory and this process's proportional set size through a lazily
 * created shared instance; the process id is captured once in the constructor and reused for each
 * query.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryChecker
{
	/**
	 * Created by the first instance call; later calls ignore their activity argument.
	 */
	private static MemoryChecker			m_instance = null;
	private Activity						mActivity;
	private int[]							pids = new int[] {0};
	private Debug.MemoryInfo[]				dmi = new Debug.MemoryInfo[] {null};
	private ActivityManager.MemoryInfo		mi = new ActivityManager.MemoryInfo();
	private ActivityManager					mAm;

	public MemoryChecker(Activity activity)
	{
		this.mActivity = activity;
		this.mAm = (ActivityManager) this.mActivity.getSystemService(Context.ACTIVITY_SERVICE);

		this.pids[0] = android.os.Process.myPid();
	}

	/**
	 * Activityの参照を使用してインスタンスを取得します。
	 * @return MemoryChecker インスタンス
	 */
	static public MemoryChecker instance(Activity a)
	{
		if (null == MemoryChecker.m_instance) {
			MemoryChecker.m_instance = new MemoryChecker(a);
		}
		return MemoryChecker.m_instance;
	}
	
	public int _getFreeMemory()
	{
		mAm.getMemoryInfo(mi);
        // Bytes, capped at Integer.MAX_VALUE so that more than 2 GB does not wrap round.
        return (int) Math.min(this.mi.availMem, Integer.MAX_VALUE);
	}

	public int _getProcessMemory()
	{
		dmi = mAm.getProcessMemoryInfo(pids);
        // Total PSS is reported in kilobytes, unlike _getFreeMemory, which reports bytes.
        return dmi[0].getTotalPss(); 
	}
}
