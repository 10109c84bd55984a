/*
 * Base for deferred billing actions; it holds an IAPMain for subclasses' execute.
 */
package com.garnevo.kotodaman.billing.queue;

import com.garnevo.kotodaman.billing.IAPMain;

public abstract class LeafQueue
{
	protected IAPMain _iapMain = null;

	public LeafQueue(IAPMain iapmain)
	{
		this._iapMain = iapmain;
	}

	public abstract void execute();
}
