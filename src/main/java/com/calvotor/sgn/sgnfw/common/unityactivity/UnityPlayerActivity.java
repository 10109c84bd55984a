/*
 * Hosts the game. On create it makes itself Unity's current activity, builds the plugin hook and
 * passes every lifecycle event on to that hook. Create, start, restart, resume, low memory and
 * activity results reach the hook after the super call. Pause, stop and destroy reach it before
 * the super call, so plugins still see the activity before the framework tears that stage down.
 */
package com.calvotor.sgn.sgnfw.common.unityactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.unity3d.player.UnityPlayer;

/**
 * The activity that the game runs in: it makes itself Unity's current activity, builds the
 * plug-in hook and forwards its lifecycle calls to it.
 */
public class UnityPlayerActivity extends Activity {
	private ActivityPluginHook mHook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		mHook = ActivityPluginHook.Create(this);
		mHook.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent, not the one that launched the
		// activity.
		setIntent(intent);
		mHook.handleIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHook.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mHook.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHook.onResume();
	}

	@Override
	protected void onPause() {
		mHook.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mHook.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mHook.onDestroy();
		// Clears the static hook that Create built, after its plugins have had onDestroy.
		ActivityPluginHook.Destroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mHook.onLowMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHook.onActivityResult(requestCode, resultCode, data);
	}
}
