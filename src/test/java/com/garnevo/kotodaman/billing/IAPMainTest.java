/*
 * Robolectric tests for IAPMain's Unity-facing billing API. Each test boots the game activity and
 * initializes IAPMain with the receiver object IAP and one Unity method name per event. Replies
 * come from a worker thread, so they are read back from the UnitySendMessage log through
 * awaitUnity. Replies are JSON with response_code, debug_message and value; product lists, history
 * and transactions are URL-encoded inside that JSON. Teardown disposes IAPMain, destroys the hook
 * and waits for the shared worker to finish.
 */
package com.garnevo.kotodaman.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.unityactivity.UnityPlayerActivity;
import com.garnevo.kotodaman.billing.listener.LeafPurchaseHistoryResponseListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPMainTest {
	private IAPMain iap;

	@Before
	public void start() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// The arguments give the Unity receiver followed by the method used for each event, and
		// awaitUnity matches on these method names.
		iap = new IAPMain();
		iap.Initialize("IAP", "SetupFinished", "SetupFailed", "ProductList", "PurchaseCheck", "PurchaseSuccess",
				"PurchaseFailure", "Error", "IAPTest", "History");
	}

	@After
	public void stop() throws Exception {
		iap.dispose();
		ActivityPluginHook.Destroy();
		// The worker thread is shared; it ends within one sleep after dispose.
		Thread.sleep(1200);
	}

	/** Waits for the worker to send a message to method, and returns its argument. */
	private static String awaitUnity(String method) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, and scans newest first so that the
		// latest reply to the method wins.
		for (int i = 0; i < 100; i++) {
			List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnitySendMessage");
			for (int j = items.size() - 1; j >= 0; j--) {
				String msg = items.get(j).msg;
				if (msg.startsWith("IAP." + method + "(")) {
					// Cuts off "IAP." plus the method plus "(", which is the method length plus 5,
					// and the closing parenthesis; for example IAP.Error({...}) gives {...}.
					return msg.substring(method.length() + 5, msg.length() - 1);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message to " + method);
	}

	private static JSONObject value(String message) throws Exception {
		return new JSONObject(message);
	}

	@Test
	public void connectsAndAnswersProductDataForSeveralIds() throws Exception {
		// Connecting is expected to report SetupFinished, then a PurchaseCheck with an empty value
		// because nothing is owned.
		assertEquals("onSetupFinished", value(awaitUnity("SetupFinished")).getString("value"));
		assertEquals("", value(awaitUnity("PurchaseCheck")).getString("value"));
		// The empty id between the commas is expected to be dropped. The two in-app ids plus one
		// subscription give three entries, with the in-app ones first.
		iap.GetItemDataByProductIds("gem_100,,gem_500", "pass");
		JSONObject list = new JSONObject(URLDecoder.decode(value(awaitUnity("ProductList")).getString("value"), "UTF-8"));
		assertEquals(3, list.getJSONArray("detail").length());
		assertEquals("gem_500", list.getJSONArray("detail").getJSONObject(1).getString("product_id"));
		assertEquals("subs", list.getJSONArray("detail").getJSONObject(2).getString("product_type"));
		assertEquals("0", list.getJSONArray("detail").getJSONObject(0).getString("price"));
	}

	@Test
	public void reconnectsAfterADisconnect() throws Exception {
		awaitUnity("SetupFinished");
		// Simulates a dropped connection; the next request is expected to reconnect before it
		// queries.
		iap.onBillingServiceDisconnected();
		iap.GetItemDataByProductIds("gem_100", "");
		JSONObject list = new JSONObject(URLDecoder.decode(value(awaitUnity("ProductList")).getString("value"), "UTF-8"));
		assertEquals(1, list.getJSONArray("detail").length());
	}

	@Test
	public void unpaidPurchaseAndEmptyIdTakeTheErrorPath() throws Exception {
		awaitUnity("SetupFinished");
		// Buying here is expected to fail with response code 3, BILLING_UNAVAILABLE, and to echo
		// the product id in value.
		iap.ExecPurchase("gem_100", IAPMain.PRODUCT_TYPE_INAPP);
		JSONObject error = value(awaitUnity("Error"));
		assertEquals(3, error.getInt("response_code"));
		assertEquals("gem_100", error.getString("value"));
		// An empty id is expected to fail locally with -1; the loop waits until the newest Error
		// reply carries that code.
		iap.ExecPurchase("", IAPMain.PRODUCT_TYPE_INAPP);
		for (int i = 0; i < 100 && value(awaitUnity("Error")).getInt("response_code") != -1; i++) {
			Thread.sleep(50);
		}
		assertEquals("productDetailsList is null. buy product_id is not found.", value(awaitUnity("Error")).getString("debug_message"));
	}

	@Test
	public void resumeAndHistory() throws Exception {
		awaitUnity("SetupFinished");
		int before = ShadowLog.getLogsForTag("UnitySendMessage").size();
		// ResumeIap is expected to send two messages, and the second one is an empty
		// PurchaseCheck.
		iap.ResumeIap();
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("UnitySendMessage").size() < before + 2; i++) {
			Thread.sleep(50);
		}
		assertEquals("IAP.PurchaseCheck({\"response_code\":0,\"debug_message\":\"\",\"value\":\"\"})",
				ShadowLog.getLogsForTag("UnitySendMessage").get(before + 1).msg);

		// With no client records, both requested subscriptions are listed and progress is 0;
		// afterwards GetHistoryProductIds reads null.
		iap.RequestHistoryData("pass_a,pass_b");
		JSONObject history = new JSONObject(URLDecoder.decode(awaitUnity("History"), "UTF-8"));
		assertEquals(0, history.getInt("progress"));
		assertEquals(2, history.getJSONArray("list").length());
		assertNull(iap.GetHistoryProductIds());

		// A record of pass_b marks it 2, the others stay 1.
		final String[] reported = new String[1];
		// Drives the listener directly with a stub IAPMain, which fixes the ids and captures the
		// JSON it reports.
		LeafPurchaseHistoryResponseListener listener = new LeafPurchaseHistoryResponseListener();
		listener.initialize(new IAPMain() {
			@Override
			public String GetHistoryProductIds() {
				return "pass_a,pass_b";
			}

			@Override
			public void RequestHistoryDataCallback(String jsonResult) {
				reported[0] = jsonResult;
			}
		});
		// Response code 0 is OK, and the record's JSON lists pass_b as purchased.
		listener.onPurchaseHistoryResponse(BillingResult.newBuilder().setResponseCode(0).build(),
				List.of(new PurchaseHistoryRecord("{\"productIds\":[\"pass_b\"]}", "")));
		history = new JSONObject(URLDecoder.decode(reported[0], "UTF-8"));
		for (int i = 0; i < 2; i++) {
			JSONObject entry = history.getJSONArray("list").getJSONObject(i);
			assertEquals(entry.getString("productId").equals("pass_b") ? 2 : 1, entry.getInt("subsFreeTrialStatus"));
		}
	}

	@Test
	public void signedPurchaseIsVerifiedOnlyWithItsKeyAndConsumeAndAcknowledgeReportFailureWhenNotOwned() throws Exception {
		awaitUnity("SetupFinished");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		KeyPair otherKeys = generator.generateKeyPair();
		// The purchase JSON is signed with SHA1withRSA, the algorithm that Security verifies with.
		String json = "{\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"productIds\":[\"gem_100\"],\"purchaseState\":1}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		// Delivered as an OK purchase update, so its token is expected in the PurchaseCheck value.
		iap.onDoPurchases(BillingResult.newBuilder().setResponseCode(0).build(), List.of(new Purchase(json, signature)));
		JSONObject check = new JSONObject(value(awaitUnity("PurchaseCheck")).getString("value"));
		assertEquals("t1", check.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));

		// Without a key, or with another key pair's key, the result is null; a transaction is
		// returned only when the signature verifies.
		assertNull(iap.onGetTransactionJson("t1"));
		iap.SetPublicKey(Base64.getEncoder().encodeToString(otherKeys.getPublic().getEncoded()));
		assertNull(iap.onGetTransactionJson("t1"));
		iap.SetPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		JSONObject transaction = new JSONObject(URLDecoder.decode(iap.onGetTransactionJson("t1"), "UTF-8"));
		assertEquals("gem_100", transaction.getString("product_id"));
		// data holds the original purchase JSON, Base64-encoded.
		assertEquals(json, new String(Base64.getDecoder().decode(transaction.getString("data")), "UTF-8"));

		// Acknowledging a token that the test client does not own is expected to report
		// PurchaseFailure with that token and leave the saved transaction in place.
		iap.onDoAcknowledge("t1");
		assertEquals("t1", new JSONObject(value(awaitUnity("PurchaseFailure")).getString("value")).getString("purchase_token"));
		assertNotNull(iap.onGetTransactionJson("t1"));
		// Consuming removes the saved transaction even though the client answers 8,
		// ITEM_NOT_OWNED.
		iap.onPurchaseConsume("t1");
		assertNull(iap.onGetTransactionJson("t1"));
		assertTrue(value(awaitUnity("PurchaseFailure")).getInt("response_code") == 8);
	}
}
