package com.garnevo.leaf.billingv3.queue;

import com.garnevo.leaf.billingv3.IAPMain;

/**
 * A deferred billing call. Each subclass runs its call against IAPMain in execute.
 */
public abstract class LeafQueue
{
	protected IAPMain _iapMain = null;

	public LeafQueue(IAPMain iapmain)
	{
		this._iapMain = iapmain;
	}

	public abstract void execute();
}
