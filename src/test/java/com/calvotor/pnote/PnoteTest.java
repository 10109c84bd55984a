/*
 * Robolectric tests for the push notification path. Each test sets up the game activity so that
 * its plugins exist. It then drives the FCM listener, the local push scheduler and receiver, the
 * token services and the Repro extension. Results are checked through posted notifications,
 * scheduled alarms and the messages logged under the UnitySendMessage tag. After each test the
 * shared hook is destroyed and hiding is switched off, so neither carries into the next test.
 */
package com.calvotor.pnote;

import static com.calvotor.sgn.sgnfw.common.SgnfwTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.unityactivity.UnityPlayerActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import io.repro.android.reproex.ReproExtension;
import io.repro.android.reproex.ReproFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PnoteTest {
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;
	private NotificationManager manager;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the hook and its plugins exist before any test
		// body runs.
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stop() {
		ActivityPluginHook.Destroy();
		PnoteUtil.hideNotification(false);
	}

	/**
	 * Builds a data-only FCM message from alternating key and value arguments; an odd argument
	 * count throws at keyValues[i + 1].
	 */
	private static RemoteMessage message(String... keyValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			bundle.putString(keyValues[i], keyValues[i + 1]);
		}
		return new RemoteMessage(bundle);
	}

	@Test
	public void fcmDataMessageBecomesANotificationThatLaunchesTheGameWithItsExtras() {
		PnoteFcmListenerService service = Robolectric.buildService(PnoteFcmListenerService.class).create().get();
		// A message with a badge but no alert text is expected to post nothing.
		service.onMessageReceived(message("badge", "3"));
		assertEquals(0, shadowOf(manager).size());
		service.onMessageReceived(message("alert", "Event started", "badge", "3", "launch", "event", "mid", "m1",
				"title", "News", "big-text", "Long event text", "summary-text", "Summary"));
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("Event started", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Long event text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The badge string "3" is expected to end up as Notification.number.
		assertEquals(3, notification.number);
		assertEquals("default_channel", notification.getChannelId());
		assertEquals("Notifications", manager.getNotificationChannel("default_channel").getName().toString());

		// Replaying the tap intent through newIntent reaches the hook's handleIntent. Only launch
		// and mid are expected in the JSON that goes to Unity; the display fields are left out.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tapped.getComponent().getClassName());
		controller.newIntent(tapped);
		assertTrue(unityMessages().contains("Pnote.OnLaunchedFromNotification({\"launch\":\"event\",\"mid\":\"m1\"})"));
	}

	@Test
	public void hiddenNotificationsAreNotShown() {
		PnoteUtil.hideNotification(true);
		Robolectric.buildService(PnoteFcmListenerService.class).create().get().onMessageReceived(message("alert", "x"));
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void localPushIsScheduledCancelledAndShownByItsReceiver() {
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Registering id 5 twice should leave a single alarm that carries the second message and
		// badge.
		PnoteUtil.registerLocalPush(5, "Stamina low", 987654321L, null, 1);
		PnoteUtil.registerLocalPush(5, "Stamina full", 987654321L, null, 2);
		// The scheduling work is drained from the main looper before the alarm is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(987654321L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		// Kept before cancelling, so that the receiver can be fed the exact intent that was
		// scheduled.
		Intent scheduled = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		PnoteUtil.unregisterLocalPush(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// The saved intent is fired by hand after the cancel, so the receiver is tested on its own
		// and not through the alarm.
		new PnoteLocalPushReceiver().onReceive(activity, scheduled);
		Notification notification = shadowOf(manager).getNotification(5);
		assertEquals("Stamina full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Back end", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(2, notification.number);
		// An intent with no extras must not post a second notification, so the count stays at 1.
		new PnoteLocalPushReceiver().onReceive(activity, new Intent());
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void tokensReachUnityAndRepro() throws Exception {
		Robolectric.buildService(PnoteInstanceIDListenerService.class).create().get().onTokenRefresh();
		// A token refresh should forward the current Firebase token to Unity.
		assertTrue(unityMessages().contains("Pnote.OnDeviceTokenReceived(" + FirebaseInstanceId.getInstance().getToken() + ")"));

		Robolectric.buildService(ReproFirebaseMessagingService.class).create().get().onNewToken("token-1");
		assertTrue(unityMessages().contains("PushNotificationManager.OnNewToken(token-1)"));
		// Reads Repro's private static field by reflection to check that the new token was stored
		// there too.
		java.lang.reflect.Field field = io.repro.android.Repro.class.getDeclaredField("pushRegistrationID");
		field.setAccessible(true);
		assertEquals("token-1", field.get(null));
	}

	@Test
	public void reproExtensionReadsSenderIdAndTheChannel() {
		assertEquals("000000000000", ReproExtension.getSenderID());
		assertTrue(ReproExtension.isNotificationEnabled());
		// A channel with importance NONE under the default id is expected to make
		// isNotificationEnabled return false.
		manager.createNotificationChannel(new NotificationChannel("default_channel", "n", NotificationManager.IMPORTANCE_NONE));
		assertFalse(ReproExtension.isNotificationEnabled());
	}
}
