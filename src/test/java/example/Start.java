/*
 * Runs framework calls by hand under Robolectric. After booting the activity it runs each named
 * call, prints what the call returns, and then prints only the UnitySendMessage log entries that
 * are new since the last print. Billing cases initialize IAPMain again each time and sleep 3.5
 * seconds for the worker's replies. A single IAPMain is shared across calls and disposed at the
 * end.
 */
package example;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.calvotor.sgn.sgnfw.common.ClipboardInterface;
import com.calvotor.sgn.sgnfw.common.LocalPush;
import com.calvotor.sgn.sgnfw.common.MemoryChecker;
import com.calvotor.sgn.sgnfw.common.Review;
import com.calvotor.sgn.sgnfw.common.unityactivity.UnityPlayerActivity;
import com.garnevo.kotodaman.billing.IAPMain;
import com.unity3d.player.UnityPlayer;

import io.repro.android.reproex.ReproExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: boots the activity under Robolectric and runs the calls named in -Dcalls
 * (comma-separated), printing what each returns and what UnitySendMessage received.
 * Run: mvn -q test -Dtest=Start -Dcalls=Review.createDialog,IAPMain.BuyProduct
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Count of log entries already printed, so each print shows only the new ones.
	 */
	private int printed;

	@Test
	public void run() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Shows that onCreate has made this activity Unity's current one.
		System.out.println("activity started: " + UnityPlayer.currentActivity.getClass().getName());
		printUnityMessages();
		IAPMain iap = new IAPMain();
		// With no calls property, the split yields one empty name, which falls to the default
		// case.
		for (String call : System.getProperty("calls", "").split(",")) {
			System.out.println("> " + call);
			switch (call.trim()) {
				case "Review.createDialog":
					Review.init("ReviewObject", "OnReviewResult");
					Review.createDialog("Review", "Enjoying the game?", "Review", "Later", "https://example.com");
					idle();
					((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					break;
				case "ClipboardInterface.setTextToClipBoard":
					ClipboardInterface.setTextToClipBoard("copied text");
					idle();
					System.out.println("clipboard: " + ((android.content.ClipboardManager) activity.getSystemService(
							android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
					break;
				case "LocalPush.registerLocalPush":
					LocalPush.registerLocalPush(1, "Come back!", System.currentTimeMillis() + 60000, null);
					idle();
					System.out.println("alarm at " + shadowOf((android.app.AlarmManager) activity.getSystemService(
							android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);
					break;
				case "MemoryChecker":
					// Robolectric's ActivityManager has no process memory info, so only free memory here.
					System.out.println("free=" + MemoryChecker.instance(activity)._getFreeMemory());
					break;
				case "ReproExtension.getSenderID":
					System.out.println("= " + ReproExtension.getSenderID());
					break;
				case "ReproExtension.isNotificationEnabled":
					System.out.println("= " + ReproExtension.isNotificationEnabled());
					break;
				case "IAPMain.Initialize":
					initialize(iap);
					break;
				case "IAPMain.GetItemDataByProductIds":
					// Initialize runs again for each billing call, so each case works on its own.
					initialize(iap);
					iap.GetItemDataByProductIds("gem_100,gem_500", "monthly_pass");
					break;
				case "IAPMain.BuyProduct":
					initialize(iap);
					iap.ExecPurchase("gem_100", IAPMain.PRODUCT_TYPE_INAPP);
					break;
				default:
					System.out.println("unknown call");
			}
			// Only billing calls wait, because their replies come from a worker thread; other
			// calls just drain the main looper.
			Thread.sleep(call.startsWith("IAPMain.") ? 3500 : 0);
			idle();
			printUnityMessages();
		}
		// Disposes the shared IAPMain even when no billing call ran.
		iap.dispose();
	}

	private static void initialize(IAPMain iap) {
		iap.Initialize("IAPObject", "OnSetupFinished", "OnSetupFailed", "OnUpdatedProductList", "OnPurchaseCheck",
				"OnPurchaseSuccess", "OnPurchaseFailure", "OnError", "IAP", "OnPurchaseHistory");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void printUnityMessages() {
		java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnitySendMessage");
		for (; printed < items.size(); printed++) {
			System.out.println("UnitySendMessage: " + items.get(printed).msg);
		}
	}
}
