package com.garnevo.leaf.billingv3.queue;

import com.garnevo.leaf.billingv3.IAPMain;
import com.garnevo.leaf.billingv3.util.IAPUtil;

public class BuyQueue
	extends LeafQueue
{
	/**
	 * A deferred purchase that keeps the SKU and uniqId until execute passes them to BuyProduct.
	 */
	public BuyQueue(IAPMain iapmain, String skuId, String uniqId)
	{
		super(iapmain);
		this._skuId = skuId;
		this._uniqId = uniqId;
	}

	private String _skuId = null;
	private String _uniqId = null;

	@Override
	public void execute()
	{
		// With no IAPMain, execute does nothing.
		if (this._iapMain != null)
		{
			IAPUtil.Log("BuyQueue execute() == " + _skuId + " , _uniqId == " + _uniqId);

			this._iapMain.BuyProduct(_skuId, _uniqId);
		}
	}

}
