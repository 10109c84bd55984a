/*
 * Routes billing-service connection events to the parent IAPMain: disconnects go to
 * onBillingServiceDisconnected, and setup results are logged and then passed to
 * onStartConnectionCallback. Without a parent, both events are dropped.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.garnevo.leaf.billingv3.util.IAPUtil;

public class LeafConnectionListener
	extends IAPListener
	implements BillingClientStateListener
{
	public LeafConnectionListener()
	{
		super();
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		if (!IsInitialize())
		{
			return;
		}

		_parentIAPMain.onBillingServiceDisconnected();
	}

	@Override
	public void onBillingSetupFinished(BillingResult result)
	{
		IAPUtil.PrintBillingResult("onBillingSetupFinished", result);

		if (!IsInitialize())
		{
			return;
		}

		this._parentIAPMain.onStartConnectionCallback(result);
	}

}
