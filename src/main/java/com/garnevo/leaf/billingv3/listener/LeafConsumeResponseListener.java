/*
 * Turns a consume result into the purchase outcome. OK calls onPurchaseSuccess and any other code
 * calls onPurchaseFailed, both with the token the billing library hands back. The result is logged
 * even when no parent is set.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.garnevo.leaf.billingv3.util.IAPUtil;

public class LeafConsumeResponseListener
	extends IAPListener
	implements ConsumeResponseListener
{
    public LeafConsumeResponseListener()
	{
		super();
	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
	{
		IAPUtil.PrintBillingResult("onConsumeResponse", billingResult);

		if (!IsInitialize())
		{
			return;
		}

		if (IAPUtil.IsResponseCodeOK(billingResult))
		{
			this._parentIAPMain.onPurchaseSuccess(billingResult, purchaseToken);
		}
		else
		{
			this._parentIAPMain.onPurchaseFailed(billingResult, purchaseToken);
		}

	}

}
