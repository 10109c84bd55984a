/*
 * Copies a string to the system clipboard from Unity's current activity, choosing the clipboard
 * API by platform level. setTextToClipBoard is the entry point; both helpers post the work to the
 * UI thread and return before the clipboard has actually changed.
 */
package com.calvotor.sgn.sgnfw.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class ClipboardInterface {
	/**
	 * Path for platforms below API 11, using the older text clipboard manager, which holds plain
	 * text only.
	 */
	private static void pasteStringImpl1(final String text) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void pasteStringImpl11(final String text) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData.Item item = new ClipData.Item(text);
				String[] mimeTypes = { "text/plain" };
				// The clip carries a single item labelled "data" with a plain-text MIME type.
				clipboard.setPrimaryClip(new ClipData("data", mimeTypes, item));
			}
		});
	}
	public static void setTextToClipBoard( final String text )
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			pasteStringImpl11(text);
		}else{
			pasteStringImpl1(text);
		}		
	}
}
