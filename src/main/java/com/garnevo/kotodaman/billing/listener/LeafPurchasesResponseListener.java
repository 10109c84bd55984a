/*
 * Passes the result of a purchases query to IAPMain: an OK code hands the purchase list to
 * onDoPurchases, and any other code goes to onError. The list size is logged when a list is
 * present.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import java.util.List;

public class LeafPurchasesResponseListener extends IAPListener implements PurchasesResponseListener {
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafPurchasesResponseListener() {
	}
	
	//-------------------------------------
	// Override Methods(PurchasesResponseListener)
	//-------------------------------------
	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
		IAPUtil.PrintBillingResult("onQueryPurchasesResponse",billingResult);
		if(purchases != null) {
			IAPUtil.Log("purchases size == " + purchases.size());
		}
		if(IAPUtil.IsResponseCodeOK(billingResult)) {
			// A null list under an OK code is forwarded as is; in that case the size log above was
			// skipped.
			_parentIAPMain.onDoPurchases(billingResult,purchases);
		}
		else {
			// 失敗した場合
            _parentIAPMain.onError(billingResult);
		}		
	}
}
