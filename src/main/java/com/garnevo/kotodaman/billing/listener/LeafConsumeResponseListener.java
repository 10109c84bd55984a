/*
 * Turns the consume result for a purchase into a final success or failure report on the attached
 * IAPMain, keyed by the purchase token that the Billing library hands back.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

public class LeafConsumeResponseListener extends IAPListener implements ConsumeResponseListener {
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafConsumeResponseListener() {
	}
	
	//-------------------------------------
	// Override Methods(ConsumeResponseListener)
	//-------------------------------------
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		IAPUtil.PrintBillingResult("onConsumeResponse", billingResult);

		if(IsInitialize() == false) {
			return;
		}

		// Only an OK consume counts as onPurchaseSuccess; every other code goes to
		// onPurchaseFailed, together with the token.
		if(IAPUtil.IsResponseCodeOK(billingResult)) {
			_parentIAPMain.onPurchaseSuccess(billingResult,purchaseToken);
		}
		else {
			_parentIAPMain.onPurchaseFailed(billingResult,purchaseToken);
		}
	}
}
