/*
 * Defers a product-list request: the constructor stores the ids, type and callback flag, and
 * execute later forwards them to onGetProductDataListByProductIds on the IAPMain.
 */
package com.garnevo.kotodaman.billing.queue;

import com.garnevo.kotodaman.billing.IAPMain;
import com.garnevo.kotodaman.billing.util.IAPUtil;

public class ItemListQueue
	extends LeafQueue
{
	/**
	 * The product ids are kept as one string and passed unsplit to
	 * onGetProductDataListByProductIds.
	 */
	private String _productIds = null;
	private int _productType;
	private boolean _isCallback;

	public ItemListQueue(IAPMain iapmain, String productIds, int productType, boolean isCallback)
	{
		super(iapmain);
		this._productIds = productIds;
		this._productType = productType;
		this._isCallback = isCallback;
	}

	@Override
	public void execute()
	{
		// With a null IAPMain, execute does nothing and logs nothing.
		if (this._iapMain != null)
		{
			IAPUtil.Log("ItemListQueue execute()");
			this._iapMain.onGetProductDataListByProductIds(_productIds, _productType, _isCallback);
		}
	}

}
