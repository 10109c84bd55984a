/*
 * Receives purchase updates from the billing flow. After logging, OK results and their purchases
 * go to onDoPurchases, and other codes, such as a user cancel, go to onError. Without a parent the
 * update is dropped.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garnevo.leaf.billingv3.util.IAPUtil;

import java.util.List;

public class LeafPurchasesUpdatedListener
	extends IAPListener
	implements PurchasesUpdatedListener
{
    public LeafPurchasesUpdatedListener()
	{
		super();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		IAPUtil.PrintBillingResult("onPurchasesUpdated", billingResult);

		if (!IsInitialize())
		{
			return;
		}

		if (IAPUtil.IsResponseCodeOK(billingResult))
		{
			this._parentIAPMain.onDoPurchases(billingResult, purchases);
		}
		else
		{
			this._parentIAPMain.onError(billingResult);
		}

	}

}
