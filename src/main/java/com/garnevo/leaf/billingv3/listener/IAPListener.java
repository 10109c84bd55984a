/*
 * Base for billing callbacks: initialize sets the parent IAPMain, dispose clears it, and
 * IsInitialize reports whether one is currently set.
 */
package com.garnevo.leaf.billingv3.listener;

import com.garnevo.leaf.billingv3.IAPMain;

public abstract class IAPListener
{
	protected IAPMain _parentIAPMain = null;

	public boolean IsInitialize()
	{
		return _parentIAPMain != null;
	}

	public void dispose()
	{
		this._parentIAPMain = null;
	}

	@SuppressWarnings("hiding")
	public void initialize(IAPMain iapMain)
	{
		this._parentIAPMain = iapMain;
	}

}
