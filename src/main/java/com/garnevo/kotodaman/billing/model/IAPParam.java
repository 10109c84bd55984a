/*
 * Holds the names of the Unity-side methods that receive billing events, all set together by
 * Initialize, and sends each event to its name through IAPUtil.UnitySendMessageWrapper. Most
 * events are wrapped in a JSON object with response_code, debug_message and value. Purchase events
 * first pack product, order and token into their own JSON, which becomes the value string. The
 * history event passes its string through unwrapped.
 */
package com.garnevo.kotodaman.billing.model;

import com.android.billingclient.api.BillingResult;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity側に情報を返す時に利用する構造体。
 */
public class IAPParam {
	//--------------------------------
  // Variables.
  //--------------------------------
	// Unity側に返すAPI名
	// 接続終了した場合（成功）
	private String _setupFinishCallbackMethodName = null;
  // 接続終了した場合（失敗）
	private String _setupFailedCallbackMethodName = null;
	// 商品情報一覧のアップデート完了時
	private String _updateProductListCallbackMethodName = null;
	// 未消化データをチェックする
	private String _purchaseCheckCallbackMethodName = null;
	// 購入が完了
	private String _purchaseSuccessCallbackMethodName = null;
	// 購入に失敗
	private String _purchaseFailureCallbackMethodName = null;
	// Unity側の汎用エラー処理
	private String _commonErrorMethodName = null;
	// 購入履歴の取得完了
	private String _purchaseHistoryCallbackMethodName = null;
	
	//--------------------------------
  // Public Methods.
  //--------------------------------
	/**
	 * Unityで利用するAPIメソッド名をセットする。
	 * @param setupFinishCallbackMethodName 
	 * 接続終了した場合（成功）
	 * @param setupFailedCallbackMethodName 
	 * 接続終了した場合（失敗）
	 * @param updateProductListCallbackMethodName
	 * 商品情報一覧のアップデート完了時
	 * @param purchaseCheckCallbackMethodName
	 * 未消化データをチェックする
	 * @param purchaseSuccessCallbackMethodName
	 * 購入が完了
	 * @param purchaseFailureCallbackMethodName
	 * 購入に失敗
	 * @param commonErrorMethodName
	 * Unity側の汎用エラー処理
	 * @param purchaseHistoryCallbackMethodName
	 * 購入履歴の取得完了
	 */
	public void Initialize(String setupFinishCallbackMethodName, 
			String setupFailedCallbackMethodName, 
			String updateProductListCallbackMethodName, 
			String purchaseCheckCallbackMethodName, 
			String purchaseSuccessCallbackMethodName, 
			String purchaseFailureCallbackMethodName, 
			String commonErrorMethodName, 
			String purchaseHistoryCallbackMethodName) {
		// 接続終了した場合（成功）
		_setupFinishCallbackMethodName = setupFinishCallbackMethodName;
	  // 接続終了した場合（失敗）
		_setupFailedCallbackMethodName = setupFailedCallbackMethodName;
		// 商品情報一覧のアップデート完了時
		_updateProductListCallbackMethodName = updateProductListCallbackMethodName;
		// 未消化データをチェックする
		_purchaseCheckCallbackMethodName = purchaseCheckCallbackMethodName;
		// 購入が完了
		_purchaseSuccessCallbackMethodName = purchaseSuccessCallbackMethodName;
		// 購入に失敗
		_purchaseFailureCallbackMethodName = purchaseFailureCallbackMethodName;
		// Unity側の汎用エラー処理
		_commonErrorMethodName = commonErrorMethodName;
		// 購入履歴の取得完了
		_purchaseHistoryCallbackMethodName = purchaseHistoryCallbackMethodName;
	}
	
	// Unity呼び出し（成功）
	public void onSetupFinished(BillingResult billingResult) {
		// The value field carries the event name itself, because no extra data comes with a setup
		// result.
		String value = toJsonBillingResult(billingResult, "onSetupFinished");
		// The method name is whatever Initialize stored; before Initialize runs it is still null.
		IAPUtil.UnitySendMessageWrapper(_setupFinishCallbackMethodName, value);
	}
	
	// Unity呼び出し（失敗）
	public void onSetupFailed(BillingResult billingResult) {
		// Same shape as the success call, but tagged onSetupFailed and sent to the failure method.
		String value = toJsonBillingResult(billingResult, "onSetupFailed");
		IAPUtil.UnitySendMessageWrapper(_setupFailedCallbackMethodName, value);
	}
	
	// Unity呼び出し（商品一覧の更新成功）
	public void onUpdatedProductList(BillingResult billingResult, String value) {
		// The caller's string becomes the value field; a null value is sent as an empty string.
		value = toJsonBillingResult(billingResult, value);
		IAPUtil.UnitySendMessageWrapper(_updateProductListCallbackMethodName, value);
	}
	
	// Unity呼び出し（未消費のチェック）
	public void onPurchaseCheck(BillingResult billingResult, String value) {
		value = toJsonBillingResult(billingResult, value);
		IAPUtil.UnitySendMessageWrapper(_purchaseCheckCallbackMethodName, value);
	}
	
	// Unity呼び出し（購入成功）
	public void onPurchaseSuccess(BillingResult billingResult, String productId, String orderId, String purchaseToken) {
		// Example: product p1, order o1 and token t1 give
		// {"product_id":"p1","transaction_id":"o1","purchase_token":"t1"}, which is then embedded
		// as an escaped string in the value field, so Unity must parse value a second time.
		String value = toJsonPurchase(productId, orderId, purchaseToken);
		value = toJsonBillingResult(billingResult, value);
		IAPUtil.UnitySendMessageWrapper(_purchaseSuccessCallbackMethodName, value);
	}
	
	// Unity呼び出し（購入失敗）
	public void onPurchaseFailure(BillingResult billingResult, String productId, String orderId, String purchaseToken) {
		// Failure uses the same two-layer JSON as success; only the target method differs.
		String value = toJsonPurchase(productId, orderId, purchaseToken);
		value = toJsonBillingResult(billingResult, value);
		IAPUtil.UnitySendMessageWrapper(_purchaseFailureCallbackMethodName, value);
	}
	
	// Unity呼び出し（汎用エラー）
	public void onError(BillingResult billingResult, String value) {
		// Any context string is kept as value, alongside the result's code and message.
		value = toJsonBillingResult(billingResult, value);
		IAPUtil.UnitySendMessageWrapper(_commonErrorMethodName, value);
	}
	
	// Unity呼び出し（履歴取得）
	public void onPurchaseHistory(String value) {
		// The string is sent as given, without the BillingResult wrapper; the history listener
		// passes either URL-encoded JSON or an empty string.
		IAPUtil.UnitySendMessageWrapper(_purchaseHistoryCallbackMethodName, value);
	}
	
	//-----------------------------------------------------------------------------------------------------------
	// Utilities
	//-----------------------------------------------------------------------------------------------------------
	/**
	 * BillingResult と レスポンス値 をJsonに変換した文字列を返します。
	 */
	private String toJsonBillingResult(BillingResult billingResult, String value) {
		JSONObject jsonObject = new JSONObject();
		// These defaults are used when billingResult is null: response_code 0 and an empty
		// debug_message.
		int responseCode = 0;
		String debugMessage = "";
		try {
			if(billingResult != null) {
				responseCode = billingResult.getResponseCode();
				debugMessage = billingResult.getDebugMessage();
			}
			
			// Null values are replaced so the value key is always present, since org.json's put
			// with a null value drops the key.
			if(value == null) {
				value = "";
			}
			
			jsonObject.put("response_code", responseCode);
			jsonObject.put("debug_message", debugMessage);
			jsonObject.put("value", value);
			
		} catch(JSONException e) {
			// On a JSONException the object built so far is still returned, possibly missing the
			// later keys.
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
	/**
	 * Purchaseデータ(購入情報)を Json に変換した文字列を返します。
	 */
	private String toJsonPurchase(String productId, String orderId, String purchaseToken) {
		JSONObject jsonObject = new JSONObject();
		try {
			// Nulls here are not replaced, so a null id, order or token leaves that key out of the
			// JSON.
			jsonObject.put("product_id", productId);
			// The order id is exposed to Unity under the name transaction_id.
			jsonObject.put("transaction_id", orderId); 
			jsonObject.put("purchase_token", purchaseToken); 
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}
}
