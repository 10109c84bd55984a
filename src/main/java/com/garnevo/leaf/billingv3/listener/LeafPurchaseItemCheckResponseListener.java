/*
 * Starts a purchase from a product-details response. On OK, every returned SkuDetails is logged,
 * and the first becomes the BillingFlowParams passed to onDoLaunchBillingFlow; non-OK results go
 * to onError. Without a parent, nothing past the logging happens.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garnevo.leaf.billingv3.util.IAPUtil;

import java.util.List;

public class LeafPurchaseItemCheckResponseListener
	extends IAPListener
	implements SkuDetailsResponseListener
{
	public LeafPurchaseItemCheckResponseListener()
	{
		super();
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{
		IAPUtil.PrintBillingResult("onSkuDetailsResponse", billingResult);

		if (!IsInitialize())
		{
			return;
		}

		if (IAPUtil.IsResponseCodeOK(billingResult))
		{
			// An OK result with a null or empty list launches nothing and reports no error.
			if (skuDetailsList == null || skuDetailsList.size() < 1)
			{
				IAPUtil.Log("skuDetailsList is null.");
			}
			else
			{
				for (int i = 0; i < skuDetailsList.size(); i++)
				{
					IAPUtil.Log("SkuDetails[" + i + "] == " + skuDetailsList.get(i).toString());
				}

				// When several details come back, only the first in list order is used.
				SkuDetails skuDetails = skuDetailsList.get(0);
				if (skuDetails != null)
				{
					BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
						.build();

					this._parentIAPMain.onDoLaunchBillingFlow(purchaseParams);
				}
			}
		}
		else
		{
			this._parentIAPMain.onError(billingResult);
		}
	}

}
