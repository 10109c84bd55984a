/*
 * Handles a query-purchases response: it logs the result and the list size, then hands an OK
 * result and its list to onDoPurchases and any other result to onError. It checks for no parent,
 * so initialize must come first.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.garnevo.leaf.billingv3.util.IAPUtil;

import java.util.List;

public class LeafPurchasesResponseListener
	extends IAPListener
	implements PurchasesResponseListener
{
    public LeafPurchasesResponseListener()
	{
		super();
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList)
	{
		IAPUtil.PrintBillingResult("onQueryPurchasesResponse", billingResult);
		if (purchasesList != null)
		{
			IAPUtil.Log("purchases size == " + purchasesList.size());
		}

		// The list may still be null here; onDoPurchases receives it as is.
		if (IAPUtil.IsResponseCodeOK(billingResult))
		{
			/* 購入処理 */
			this._parentIAPMain.onDoPurchases(billingResult, purchasesList);
		}
		else
		{
			this._parentIAPMain.onError(billingResult);
		}
	}

}
