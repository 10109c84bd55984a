package com.garnevo.leaf.billingv3.queue;

import com.garnevo.leaf.billingv3.IAPMain;
import com.garnevo.leaf.billingv3.util.IAPUtil;

/**
 * A deferred call to onQueryPurchaseAsync. It does nothing without an IAPMain.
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
			this._iapMain.onQueryPurchaseAsync();
		}
	}

}
