/*
 * Shows a two-button prompt inviting the user to review the app, then reports the choice back to a
 * Unity object. init must set the target object and method before a dialog is dismissed, since the
 * dismiss handler sends "1" if the review button was pressed and "0" otherwise. The press result
 * lives in a static field shared by all dialogs and is reset each time one is built.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * レビューを促すダイアログを表示する
 */
public class Review {
	/**
	 * ダイアログ表示
	 * @param title ダイアログのタイトル 
	 * @param infoText ダイアログの文言
	 * @param reviewText レビューを押した時の文言
	 * @param cancelText キャンセル時の文言
	 * @param linkUrl 外部リンクのURL
	 */
	public static void createDialog(final String title, final String infoText, final String reviewText, final String cancelText, final String linkUrl) {
		// Dialogs must be built on the UI thread, so the work is posted there from whichever
		// thread Unity calls on.
		final Activity act = UnityPlayer.currentActivity;
		act.runOnUiThread(new Runnable(){
			public void run(){
				createDialogRun(act, title, infoText, reviewText, cancelText, linkUrl);
			}
		});
	}
	
	/** ダイアログ表示 */
	private static void createDialogRun(final Activity context, final String title, final String infoText, final String reviewText, final String cancelText, final String linkUrl) {
		PackageManager pm = context.getPackageManager();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		Drawable icon = null;
		String packageName = null;

		try {
			packageName = context.getPackageName();
			icon = pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("Review", "NameNotFoundException :" + packageName);
		}

		// A null title falls back to the package name.
		dialog.setTitle(((title == null && packageName != null)
				? packageName
				: title));
		if (icon != null) {
			dialog.setIcon(-1);
			dialog.setIcon(icon);
		}
		s_clickResult = false;
		dialog.setMessage(infoText);
		// Not cancelable, so the back key and outside touches cannot dismiss it; only the two
		// buttons close it.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key; every other key keeps its default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.setPositiveButton(reviewText, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before the link opens, so the dismiss callback, which runs after
				// the button closes the dialog, reports "1".
				s_clickResult = true;
				context.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
							context.startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							Log.v("Review", "failed to start activity of link url");
						}
					}
				});
			}
		});
		dialog.setNegativeButton(cancelText, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				s_clickResult = false;
			}
		});
		
		final AlertDialog dialog_f = dialog.create();
		dialog_f.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("Review","Review dialog is dissmissed.");
						
						String result = s_clickResult ? "1" : "0";
						UnityPlayer.UnitySendMessage(s_gameObjectName, s_callBackFunctionName, result); 
					}
				});
			}
		});
		dialog_f.show();
	}
	
	private static String s_gameObjectName;
	private static String s_callBackFunctionName;
	private static Boolean s_clickResult = false;
	
	public static void init(String gameObjectName, String callBackFunctionName) {
		s_gameObjectName = gameObjectName;
		s_callBackFunctionName = callBackFunctionName;
	}
}
