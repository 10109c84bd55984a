/*
 * Records the data URIs of incoming view intents in the app's player preferences so other code can
 * read them later. The activity hook passes intents to handleIntent, which only queues them.
 * analyzeCustomScheme then drains the queue on a background thread, appends each new URI to a
 * semicolon-separated list stored under one preference key, and sets the ready flag when done.
 * onPause clears the flag, so isReady tells whether an analysis has finished since the last pause.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackHandleIntent;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnPause;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomSchemeHandler
extends ActivityPlugin
implements CallbackOnPause, CallbackHandleIntent {
	private static String TAG = "CustomSchemeHandler";

	private Activity mActivity;
	private Context mContext;

	/**
	 * Filter copies of intents, filled by handleIntent and emptied by analyzeCustomScheme.
	 */
	private List<Intent> mIntentList;
	/**
	 * URIs already appended during this object's life, so a repeated intent skips the preference
	 * read.
	 */
	private Set<String> mProcessedSchemeSet;

	private volatile boolean mReady;

	public final String DEFAULT_PREFS_KEY = "SgnfwCustomScheme";
	public final String DEFAULT_DELIMITER = ";";

	public CustomSchemeHandler(ActivityPluginHook hook) {
		super(hook);

		mActivity = hook.getActivity();
		mContext = mActivity.getApplicationContext();

		mIntentList = new ArrayList<Intent>();
		mProcessedSchemeSet = new HashSet<String>();

		mReady = false;
	}

	/**
	 * Always returns true; with nothing queued it marks the handler ready at once.
	 */
	public boolean analyzeCustomScheme() {
		if (mIntentList.size() > 0) {
			// ループ実行したいので要素をコピー
			final Intent[] intentList_f = new Intent[mIntentList.size()];
			for (int i = 0 ; i < mIntentList.size() ; i++) {
				intentList_f[i] = mIntentList.get(i);
			}
			new Thread(new Runnable() {
				public void run() {
					for (Intent intent : intentList_f) {
						DebugLog.i(TAG, "action=" + intent.getAction());
						if ((intent.getAction() != null) &&
							intent.getAction().equals(Intent.ACTION_VIEW)) {
							DebugLog.i(TAG, "scheme=" + intent.getScheme());
							if (intent.getScheme() != null) {
								DebugLog.i(TAG, "scheme match; processing");
								String schemeString = intent.getDataString();
								if (!mProcessedSchemeSet.contains(schemeString)) {
									String schemeListString = getSchemeListString();
									String[] schemeList = schemeListString.split(DEFAULT_DELIMITER);
									boolean bAddScheme = true;
									for (int i = 0 ; i < schemeList.length ; i++) {
										if (schemeList[i].equals(schemeString)) {
											DebugLog.i(TAG, "scheme already exists.");
											bAddScheme = false;
											break;
										}
									}
									if (bAddScheme) {
										if (!schemeListString.isEmpty()) {
											schemeListString += DEFAULT_DELIMITER;
										}
										schemeListString += schemeString;
										setSchemeListString(schemeListString);
										mProcessedSchemeSet.add(schemeString);
									}
								} else {
									DebugLog.i(TAG, "scheme already processed.");
								}
							}
						}
					}
					mReady = true;
				}
			}).start();
			// Clearing here leaves the worker unaffected, since it iterates its own array copy;
			// intents queued later wait for the next call.
			mIntentList.clear();
		} else {
			mReady = true;
		}
		return true;
	}

	public String getPreferencesKey() {
		// The preferences file is named after the package, e.g. "com.example.app.v2.playerprefs".
		return mActivity.getPackageName() + ".v2.playerprefs";
	}

	public String getSchemeListString() {
		SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(), Activity.MODE_PRIVATE);
		String value = "";
		try {
			// Key and value are URI-encoded on write, so the key is encoded for lookup and the
			// result decoded; a missing entry decodes to the empty string.
			value = Uri.decode(
				pref.getString(Uri.encode(DEFAULT_PREFS_KEY), Uri.encode("")) );
		} catch (ClassCastException ex) {
			// 無駄なログを出したくないのででなにもしない
		}
		return value;
	}

	public void handleIntent(Intent intent) {
		// cloneFilter keeps only action, data, type and categories, which covers everything
		// analyzeCustomScheme reads.
		mIntentList.add(intent.cloneFilter());
	}

	public boolean isReady() {
		return mReady;
	}

	public void onPause() {
		mReady = false;
	}

	public void setSchemeListString(String value) {
		SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(), Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Uri.encode(DEFAULT_PREFS_KEY), Uri.encode(value));
		DebugLog.i(TAG, "put{\"" + DEFAULT_PREFS_KEY + "\":\"" + value + "\"}");
		// commit writes synchronously, so the list is stored before the worker marks the handler
		// ready.
		editor.commit();
	}
}
