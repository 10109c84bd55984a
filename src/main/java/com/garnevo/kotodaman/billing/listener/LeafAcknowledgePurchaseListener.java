/*
 * Receives the Billing library's acknowledgement result for one purchase and reports it to the
 * attached IAPMain, together with the purchase token stored beforehand through SetPurchaseToken.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.garnevo.kotodaman.billing.util.IAPUtil;

public class LeafAcknowledgePurchaseListener extends IAPListener implements AcknowledgePurchaseResponseListener {
	//-------------------------------------
	// Variables
	//-------------------------------------
	/**購入トークン*/
	private String _purchaseToken = null;
	
	//-------------------------------------
	// Public Methods
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafAcknowledgePurchaseListener() {
	}
	
	/**
	 * 購入トークンを登録する
	 * @param purchaseToken 購入トークン
	 */
	public void SetPurchaseToken(String purchaseToken) {
		// The instance holds one token at a time, so the value set last before the response
		// arrives is the one reported in either branch.
		_purchaseToken = purchaseToken;
	}
	
	//-------------------------------------
	// Override Methods(AcknowledgePurchaseResponseListener)
	//-------------------------------------
	@Override
    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
		// Logging happens before the attachment check, so results still reach the log after
		// dispose.
		IAPUtil.PrintBillingResult("onAcknowledgePurchaseResponse", billingResult);
		if(IsInitialize() == false) {
			return;
		}

        // An OK result is reported as onPurchaseConsume with the token; any other code goes to
        // onPurchaseFailed with the result and the token.
        if(IAPUtil.IsResponseCodeOK(billingResult)) {
//          IAPMainに通知する。
	        _parentIAPMain.onPurchaseConsume(_purchaseToken);

        }
        else {
            // Handle any other error responses.
        	_parentIAPMain.onPurchaseFailed(billingResult,_purchaseToken);
        }
    }
}
