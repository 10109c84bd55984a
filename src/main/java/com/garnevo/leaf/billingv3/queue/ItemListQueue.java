package com.garnevo.leaf.billingv3.queue;

import com.garnevo.leaf.billingv3.IAPMain;
import com.garnevo.leaf.billingv3.util.IAPUtil;

public class ItemListQueue
	extends LeafQueue
{
	/**
	 * The SKU ids are kept as one string and passed unsplit to onGetProductDataListBySkuIds.
	 */
	private String _skuIds = null;

	public ItemListQueue(IAPMain iapmain, String skuIds)
	{
		super(iapmain);
		this._skuIds = skuIds;

	}

	@Override
	public void execute()
	{
		if (this._iapMain != null)
		{
			IAPUtil.Log("ItemListQueue execute()");
			this._iapMain.onGetProductDataListBySkuIds(_skuIds);
		}
	}

}
