/*
 * Receives purchase updates from the Billing library, such as the outcome of a launched purchase
 * flow, and forwards them to IAPMain: OK results go to onDoPurchases with the purchase list, and
 * other codes go to onError.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import java.util.List;

public class LeafPurchasesUpdatedListener extends IAPListener implements PurchasesUpdatedListener {
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafPurchasesUpdatedListener() {
	}
	
	//-------------------------------------
	// Override Methods(PurchasesUpdatedListener)
	//-------------------------------------
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		IAPUtil.PrintBillingResult("onPurchasesUpdated",billingResult);
		
		// The check comes after logging, so updates that arrive with no IAPMain attached are
		// logged and then dropped.
		if (IsInitialize() == false) {
			return;
		}
		
		// 成功の場合
		if(IAPUtil.IsResponseCodeOK(billingResult)) {
			_parentIAPMain.onDoPurchases(billingResult,purchases);
		}
		else {
			// 失敗の場合
			_parentIAPMain.onError(billingResult);
		}
	}
}
