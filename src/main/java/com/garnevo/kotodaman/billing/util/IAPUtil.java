/*
 * Holds the static state that the billing classes share: the Unity object that messages go to, and
 * the tag their log lines use. Initialize sets both, and they stay for the process. Billing
 * results are logged or checked against OK here, and subscription offers are turned into JSON.
 * Messages reach Unity through UnitySendMessageWrapper, which logs an error instead of sending
 * until Initialize has given an object name.
 */
package com.garnevo.kotodaman.billing.util;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Logging and the path to Unity for the billing classes. Initialize sets the Unity object that
 * receives IAPParam's messages (the first string that Unity hands to IAPMain.Initialize) and the
 * log category, used as the log tag.
 */
public class IAPUtil {
	/**
	 * Null until Initialize runs, and UnitySendMessageWrapper will not send while it is null.
	 */
	private static String _unityCallbackObjectName = null;
	private static String _logCategory = "IAP";

	public static void Initialize(String unityCallbackObjectName, String logCategory) {
		_unityCallbackObjectName = unityCallbackObjectName;
		// A null or empty category keeps the previous tag, which starts as "IAP".
		if (logCategory != null && !logCategory.isEmpty()) {
			_logCategory = logCategory;
		}
	}

	public static void Log(String message) {
		Log.d(_logCategory, message);
	}

	public static void LogError(String message) {
		Log.e(_logCategory, message);
	}

	public static void PrintBillingResult(String label, BillingResult billingResult) {
		if (billingResult == null) {
			Log(label + " billingResult is null.");
			return;
		}
		Log(label + " responseCode == " + billingResult.getResponseCode() + " , debugMessage == " + billingResult.getDebugMessage());
	}

	public static boolean IsResponseCodeOK(BillingResult billingResult) {
		// A null result counts as not OK.
		return billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	public static void Error(BillingResult billingResult) {
		if (billingResult != null) {
			LogError("Error responseCode == " + billingResult.getResponseCode() + " , debugMessage == " + billingResult.getDebugMessage());
		}
	}

	/**
	 * {"offers":[{"offer_token":...}, ...]}, with an empty list when there are no offers.
	 */
	public static JSONObject ConvertJson(List<ProductDetails.SubscriptionOfferDetails> offerDetailsList) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray offers = new JSONArray();
		// A null list is handled the same as an empty one.
		if (offerDetailsList != null) {
			for (ProductDetails.SubscriptionOfferDetails offer : offerDetailsList) {
				offers.put(new JSONObject().put("offer_token", offer.getOfferToken()));
			}
		}
		json.put("offers", offers);
		return json;
	}

	public static void UnitySendMessageWrapper(String methodName, String message) {
		// Both the object name and the method name must be set, but the message itself may be
		// null.
		if (_unityCallbackObjectName != null && methodName != null) {
			UnityPlayer.UnitySendMessage(_unityCallbackObjectName, methodName, message);
			return;
		}
		LogError("Do not Send UnityMessage. _unityCallbackObjectName == " + _unityCallbackObjectName + " , methodName == " + methodName);
	}
}
