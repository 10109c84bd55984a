/*
 * Passes a product-details response to the parent: OK results and their list go to
 * GetProductDataListBySkuIdsCallback, and others go to onError. No IsInitialize check is made, so
 * initialize must be called before the query answers.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garnevo.leaf.billingv3.util.IAPUtil;

import java.util.List;

public class LeafProductItemListResponseListener
	extends IAPListener
	implements SkuDetailsResponseListener
{

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{

		IAPUtil.PrintBillingResult("LeafProductItemListResponseListener onSkuDetailsResponse", billingResult);

		if (IAPUtil.IsResponseCodeOK(billingResult))
		{
			this._parentIAPMain.GetProductDataListBySkuIdsCallback(billingResult, skuDetailsList);
		}
		else
		{
			this._parentIAPMain.onError(billingResult);
		}

	}

}
