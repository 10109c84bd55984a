/*
 * Handles an acknowledge result. An OK result passes the stored token to onPurchaseConsume, and
 * any other result goes to onPurchaseFailed; a listener without a parent only logs.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.garnevo.leaf.billingv3.util.IAPUtil;

public class LeafAcknowledgePurchaseListener
	extends IAPListener
	implements AcknowledgePurchaseResponseListener
{
	private String _purchaseToken = null;

	public LeafAcknowledgePurchaseListener()
	{
		super();
	}

	/**
	 * Set this before the response arrives, because onAcknowledgePurchaseResponse receives no
	 * token of its own; if it is never set, null is passed on.
	 */
	public void SetPurchaseToken(String purchaseToken)
	{
		this._purchaseToken = purchaseToken;
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult)
	{
		IAPUtil.PrintBillingResult("onAcknowledgePurchaseResponse", billingResult);

		if (!IsInitialize())
		{
			return;
		}

		if (IAPUtil.IsResponseCodeOK(billingResult))
		{
			this._parentIAPMain.onPurchaseConsume(this._purchaseToken);
		}
		else
		{
			this._parentIAPMain.onPurchaseFailed(billingResult, this._purchaseToken);
		}

	}


}
