/*
 * Robolectric tests for the framework plugins running inside the game activity.
 * ProcessMemoryShadow supplies the process memory query. Every message sent to Unity is read back
 * from the log under the UnitySendMessage tag through unityMessages, which PnoteTest also uses.
 * The tests cover plugin registration from manifest meta-data and lifecycle forwarding, custom
 * scheme intents, local push, the review dialog, clipboard and memory readings, and location
 * logging. Each test gets a freshly set-up activity and destroys the shared hook afterwards.
 */
package com.calvotor.sgn.sgnfw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.unityactivity.UnityPlayerActivity;
import com.garnevo.leaf.location.util.LocationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class SgnfwTest {
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		ActivityPluginHook.Destroy();
	}

	/** What UnitySendMessage has received so far, as "object.method(message)". */
	public static List<String> unityMessages() {
		// Builds a new list on each call, so callers see only the entries logged up to that
		// moment, in order.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startRegistersThePluginsFromTheManifestAndYumikoForwardsTheLifecycle() {
		ActivityPluginHook hook = ActivityPluginHook.Instance();
		// Plugins named in the manifest meta-data are expected to exist, but Review is not
		// registered as a plugin.
		assertNotNull(hook.getPluginInstanceForClass("com.calvotor.sgn.appmodulekit.pnote.PnoteHandler"));
		assertNotNull(hook.getPluginInstanceForClass("jp.co.calvotor.sgn.yumiko.YumikoHandler"));
		assertNull(hook.getPluginInstanceForClass("com.calvotor.sgn.sgnfw.common.Review"));
		// setup() already ran start and resume, so the expected list opens with those two entries
		// and has no onCreate entry. restart() produces both onRestart and onStart, which is why
		// onStart appears twice.
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(List.of("context.onStart()", "context.onResume()", "context.onPause()", "context.onStop()",
				"context.onRestart()", "context.onStart()", "context.onResume()", "context.onPause()",
				"context.onStop()", "context.onDestroy()"), unityMessages());
	}

	@Test
	public void blankUnknownAndForeignClassNamesAreSkipped() {
		// Destroyed first, so that Create rebuilds the hook after the meta-data below has been
		// added.
		ActivityPluginHook.Destroy();
		android.os.Bundle meta = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		// Adds a blank name, a class that does not exist and a class that is not a plugin; Create
		// must skip all three without failing.
		meta.putString("jp.co.calvotor.sgn.common.actplugin.blank", " ");
		meta.putString("jp.co.calvotor.sgn.common.actplugin.unknown", "no.such.Plugin");
		meta.putString("jp.co.calvotor.sgn.common.actplugin.foreign", "java.lang.String");
		ActivityPluginHook hook = ActivityPluginHook.Create(activity);
		assertNotNull(hook.getPluginInstanceForClass("com.calvotor.sgn.sgnfw.common.CustomSchemeHandler"));
		assertNull(hook.getPluginInstanceForClass("java.lang.String"));
		// Calling the hook directly forwards the event too, as the onLowMemory message shows.
		hook.onLowMemory();
		assertTrue(unityMessages().contains("context.onLowMemory()"));
	}

	@Test
	public void customSchemeStoresEachViewIntentOnce() throws Exception {
		CustomSchemeHandler handler = (CustomSchemeHandler) ActivityPluginHook.Instance()
				.getPluginInstanceForClass("com.calvotor.sgn.sgnfw.common.CustomSchemeHandler");
		// Two identical VIEW intents, one SEND intent and a second VIEW URI. Only the distinct
		// VIEW URIs are expected to be kept, in arrival order.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?a=1")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?a=1")));
		controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("game://send")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://gift")));
		handler.onPause();
		assertTrue(handler.analyzeCustomScheme());
		// Analysis finishes asynchronously, so this polls up to 100 times at 20 ms, about two
		// seconds.
		for (int i = 0; i < 100 && !handler.isReady(); i++) {
			Thread.sleep(20);
		}
		assertTrue(handler.isReady());
		assertEquals("game://open?a=1;game://gift", handler.getSchemeListString());
		// The same list is expected in the player prefs under SgnfwCustomScheme in URI-encoded
		// form, hence the decode.
		assertEquals("game://open?a=1;game://gift", Uri.decode(activity.getSharedPreferences(
				"com.calvotor.Kotodaman.v2.playerprefs", Context.MODE_PRIVATE).getString("SgnfwCustomScheme", null)));
	}

	@Test
	public void localPushSchedulesCancelsAndShowsTheNotification() {
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Registering id 7 again replaces the first alarm, and the pending intent carries the
		// newer message.
		LocalPush.registerLocalPush(7, "Old news", 123456789L, null);
		LocalPush.registerLocalPush(7, "Come back", 123456789L, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(123456789L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		assertEquals("Come back", shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent()
				.getStringExtra("message"));
		LocalPush.unregisterLocalPush(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		Intent intent = new Intent(activity, LocalPushReceiver.class).putExtra("push_id", 7)
				.putExtra("message", "Come back").putExtra("sound", "chime.ogg");
		new LocalPushReceiver().onReceive(activity, intent);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// android.text and android.title are the raw key values behind Notification.EXTRA_TEXT and
		// EXTRA_TITLE.
		assertEquals("Come back", shadowOf(manager).getNotification(7).extras.getString("android.text"));
		assertEquals("Back end", shadowOf(manager).getNotification(7).extras.getString("android.title"));
	}

	@Test
	public void reviewSendsOneOrZeroToTheObjectGivenToInit() {
		Review.init("ReviewObject", "OnReview");
		// With a null title, the dialog is expected to use the fallback title that is checked
		// below.
		Review.createDialog(null, "Like it?", "Review", "Later", "https://example.com/app");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("com.calvotor.Kotodaman", shadowOf(dialog).getTitle().toString());
		// The positive button should open the given URL with a VIEW intent and report 1; the
		// negative button below reports 0.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.intent.action.VIEW", shadowOf(activity).getNextStartedActivity().getAction());

		Review.createDialog("Title", "Like it?", "Review", "Later", "https://example.com/app");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = unityMessages();
		// Only the tail is compared, because the lifecycle messages from setup come before these
		// two.
		assertEquals(List.of("ReviewObject.OnReview(1)", "ReviewObject.OnReview(0)"),
				messages.subList(messages.size() - 2, messages.size()));
	}

	@Test
	public void clipboardAndMemory() {
		ClipboardInterface.setTextToClipBoard("invite code 42");
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 512 MiB is 536870912 bytes, which fits in an int and is expected back unchanged.
		info.availMem = 512 * 1024 * 1024;
		ProcessMemoryShadow shadow = (ProcessMemoryShadow) shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
		shadow.setMemoryInfo(info);
		assertEquals(512 * 1024 * 1024, MemoryChecker.instance(activity)._getFreeMemory());
		// 300 is the shadow's 100 dalvik PSS plus 200 native PSS.
		assertEquals(300, MemoryChecker.instance(activity)._getProcessMemory());
		// 3 GiB is 3221225472 bytes, which is above Integer.MAX_VALUE, so the result is expected
		// to be clamped to that maximum.
		info.availMem = 3L * 1024 * 1024 * 1024;
		assertEquals(Integer.MAX_VALUE, MemoryChecker.instance(activity)._getFreeMemory());
	}

	@Test
	public void locationLogsReachUnityOnlyWhenDebuggable() {
		LocationUtil.Initialize("LocationObject", "OnLog");
		// The app is not debuggable by default, so this line must not reach Unity.
		LocationUtil.Log("hidden");
		assertFalse(unityMessages().contains("LocationObject.OnLog(hidden)"));
		// Setting FLAG_DEBUGGABLE at runtime is expected to take effect on the next call, for
		// errors as well as logs.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		LocationUtil.Log("fix");
		LocationUtil.LogError("lost");
		assertTrue(unityMessages().containsAll(List.of("LocationObject.OnLog(fix)", "LocationObject.OnLog(lost)")));
	}
}
