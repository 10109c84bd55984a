package com.garnevo.kotodaman.billing.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each purchase's JSON in the app's preferences, under its purchase token.
 */
public class LocalSave {
	private static final String PREFS_NAME = "com.garnevo.kotodaman.billing.purchases";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void SavePurchaseJson(Context context, JSONObject purchase) throws JSONException {
		prefs(context).edit().putString(purchase.getString("purchaseToken"), purchase.toString()).commit();
	}

	/**
	 * Null when nothing is saved for the token or the saved text is not JSON.
	 */
	public static JSONObject GetPurchaseJsonByPurchaseToken(Context context, String purchaseToken) {
		String saved = prefs(context).getString(purchaseToken, null);
		if (saved == null) {
			return null;
		}
		try {
			return new JSONObject(saved);
		} catch (JSONException e) {
			IAPUtil.LogError("LocalSave: broken purchase json for " + purchaseToken);
			return null;
		}
	}

	public static void DeleteByPurchaseToken(Context context, String purchaseToken) {
		prefs(context).edit().remove(purchaseToken).commit();
	}
}
