/*
 * Routes connection events after a reconnect. Setup results go unlogged to
 * onReStartConnectionCallback and disconnects to onBillingServiceDisconnected; nothing happens
 * without a parent.
 */
package com.garnevo.leaf.billingv3.listener;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class LeafReConnectionListener
	extends IAPListener
	implements BillingClientStateListener
{
	public LeafReConnectionListener()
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
		if (!IsInitialize())
		{
			return;
		}

		this._parentIAPMain.onReStartConnectionCallback(result);
	}

}
