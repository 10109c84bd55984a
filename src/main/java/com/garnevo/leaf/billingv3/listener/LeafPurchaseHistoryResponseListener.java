/*
 * Logs a purchase-history response and does nothing more. On an OK result with a non-null list,
 * each non-null record is logged with its index; other results are only printed. It never reads
 * the parent IAPMain, so it works without initialize.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.garnevo.leaf.billingv3.util.IAPUtil;

import java.util.List;

public class LeafPurchaseHistoryResponseListener
	extends IAPListener
	implements PurchaseHistoryResponseListener
{
	@Override
	public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> historyList)
	{
		IAPUtil.PrintBillingResult("onPurchaseHistoryResponse", billingResult);

		if (IAPUtil.IsResponseCodeOK(billingResult) && historyList != null)
		{
			for (int i = 0; i < historyList.size(); i++)
			{
				PurchaseHistoryRecord record = historyList.get(i);
				if (record != null)
				{
					IAPUtil.Log("record[" + i + "] == " + record.toString());
				}
			}
		}
	}

}
