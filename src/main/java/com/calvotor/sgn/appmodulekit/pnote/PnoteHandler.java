/*
 * Activity plugin that forwards the host activity's intents to PnoteUtil.handleIntent: the
 * launching intent once in onCreate, then each later intent passed to handleIntent.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.calvotor.pnote.PnoteUtil;
import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackHandleIntent;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;

public class PnoteHandler extends ActivityPlugin implements CallbackOnCreate, CallbackHandleIntent {
	private static String TAG = "PnoteHandler";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Taken from the hook at construction, so every method here acts on that one activity.
	 */
	private Activity mActivity;

	public PnoteHandler (ActivityPluginHook hook) {
		super(hook);
		mActivity = hook.getActivity();
	}

	/**
	 * Non-static inner class, so creating one needs a PnoteHandler instance; it only stores the
	 * request code passed to its constructor.
	 */
	public class RegisterContext {
		public int _PLAY_SERVICES_RESOLUTION_REQUEST;
		public RegisterContext(int req) {
			this._PLAY_SERVICES_RESOLUTION_REQUEST = req;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.i(TAG, "PnoteHandler.onCreate");
		PnoteUtil.handleIntent(mActivity, mActivity.getIntent());
	}

	@Override
	public void handleIntent(Intent intent) {
		DebugLog.i(TAG, "PnoteHandler.handleIntent");
		PnoteUtil.handleIntent(mActivity, intent);
	}

	public String getSenderID() {
		Resources res = mActivity.getResources();
		String key = "gcm_defaultSenderId";
		// getIdentifier returns 0 if the app has no gcm_defaultSenderId string, and getString(0)
		// then throws Resources.NotFoundException.
		int id = res.getIdentifier(key, "string", mActivity.getPackageName());
		return res.getString(id);
	}
}
