/*
 * Builds the JSON messages sent through IAPUtil.UnitySendMessageWrapper, each under a callback
 * name stored by Initialize. Each on* method wraps a BillingResult as an object with
 * response_code, debug_message and value. The value is a fixed tag such as "onSetupFinished", the
 * caller's string, or, for purchase outcomes, a second JSON string holding product_id,
 * transaction_id and purchase_token. Initialize must run first; until then every name is null.
 */
package com.garnevo.leaf.billingv3.model;

import com.android.billingclient.api.BillingResult;
import com.garnevo.leaf.billingv3.util.IAPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPParam
{
	/**
	 * Seven target names, one per kind of notification; nothing checks them for null or empty
	 * before they are passed on.
	 */
	private String _setupFinishCallbackMethodName = null;
	private String _setupFailedCallbackMethodName = null;
	private String _updateProductListCallbackMethodName = null;
	private String _purchaseCheckCallbackMethodName = null;
	private String _purchaseSuccessCallbackMethodName = null;
	private String _purchaseFailureCallbackMethodName = null;
	private String _commonErrorMethodName = null;

	/**
	 * Calling this again overwrites all seven names, so a later call replaces the earlier set
	 * rather than merging with it.
	 */
	public void Initialize(String SetupFinishCallbackMethodName, String SetupFailedCallbackMethodName,
		String UpdateProductListCallbackMethodName, String PurchaseCheckCallbackMethodName,
		String PurchaseSuccessCallbackMethodName, String PurchaseFailureCallbackMethodName,
		String CommonErrorMethodName)
	{

		_setupFinishCallbackMethodName = SetupFinishCallbackMethodName;
		_setupFailedCallbackMethodName = SetupFailedCallbackMethodName;
		_updateProductListCallbackMethodName = UpdateProductListCallbackMethodName;
		_purchaseCheckCallbackMethodName = PurchaseCheckCallbackMethodName;
		_purchaseSuccessCallbackMethodName = PurchaseSuccessCallbackMethodName;
		_purchaseFailureCallbackMethodName = PurchaseFailureCallbackMethodName;
		_commonErrorMethodName = CommonErrorMethodName;
	}

	/**
	 * For example, an OK result with an empty debug message and value "onError" gives
	 * {"response_code":0,"debug_message":"","value":"onError"}, with key order left to JSONObject.
	 */
	private String toJsonBillingResult(BillingResult billingResult, String value)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("response_code", billingResult.getResponseCode());
			json.put("debug_message", billingResult.getDebugMessage());
			json.put("value", value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * This is built separately and returned as text, so in the outer message value holds an
	 * escaped string, not a nested object, and a receiver must parse it a second time.
	 */
	private String toJsonPurchase(String productId, String transactionId, String purchaseToken)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("product_id", productId);
			json.put("transaction_id", transactionId);
			json.put("purchase_token", purchaseToken);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * セットアップ完了をUnityに通知します
	 */
	public void onSetupFinished(BillingResult billingResult)
	{
		IAPUtil.UnitySendMessageWrapper(this._setupFinishCallbackMethodName,
			this.toJsonBillingResult(billingResult, "onSetupFinished"));
	}

	/**
	 * セットアップ失敗をUnityに通知します
	 */
	public void onSetupFailed(BillingResult billingResult)
	{
		IAPUtil.UnitySendMessageWrapper(this._setupFailedCallbackMethodName,
			this.toJsonBillingResult(billingResult, "onSetupFailed"));
	}

	/**
	 * 商品リスト取得完了または失敗をUnityに通知します。
	 */
	public void onUpdatedProductList(BillingResult billingResult, String response)
	{
		// response is passed through unchanged as value, so the caller decides what the
		// product-list message carries.
		IAPUtil.UnitySendMessageWrapper(this._updateProductListCallbackMethodName,
			this.toJsonBillingResult(billingResult, response));
	}

	/**
	 * 購入フローをUnityに通知します。
	 */
	public void onPurchaseCheck(BillingResult billingResult, String productId)
	{
		IAPUtil.UnitySendMessageWrapper(this._purchaseCheckCallbackMethodName,
			this.toJsonBillingResult(billingResult, productId));
	}

	/**
	 * 購入成功をUnityに通知します。
	 */
	public void onPurchaseSuccess(BillingResult billingResult, String productId, String transactionId,
		String purchaseToken)
	{
		IAPUtil.UnitySendMessageWrapper(this._purchaseSuccessCallbackMethodName,
			this.toJsonBillingResult(billingResult, this.toJsonPurchase(productId, transactionId, purchaseToken)));
	}

	/**
	 * 購入失敗をUnityに通知します。
	 */
	public void onPurchaseFailure(BillingResult billingResult, String productId, String transactionId,
		String purchaseToken)
	{
		IAPUtil.UnitySendMessageWrapper(this._purchaseFailureCallbackMethodName,
			this.toJsonBillingResult(billingResult, this.toJsonPurchase(productId, transactionId, purchaseToken)));
	}

	/**
	 * エラーをUnityに通知します。
	 */
	public void onError(BillingResult billingResult)
	{
		IAPUtil.UnitySendMessageWrapper(this._commonErrorMethodName,
			this.toJsonBillingResult(billingResult, "onError"));
	}

}
