package com.garnevo.kotodaman.billing.queue;

import com.garnevo.kotodaman.billing.IAPMain;
import com.garnevo.kotodaman.billing.util.IAPUtil;

/**
 * A deferred call to onQueryPurchaseAsync for both product types, as after the first connection.
 * It does nothing without an IAPMain.
 */
public class ResumeQueue
	extends LeafQueue
{

	public ResumeQueue(IAPMain iapmain)
	{
		super(iapmain);
	}

	@Override
	public void execute()
	{
		if (this._iapMain != null)
		{
			IAPUtil.Log("ResumeQueue execute()");
			this._iapMain.onQueryPurchaseAsync(IAPMain.PRODUCT_TYPE_INAPP);
			this._iapMain.onQueryPurchaseAsync(IAPMain.PRODUCT_TYPE_SUBS);
		}
	}

}
