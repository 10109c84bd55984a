package com.garnevo.kotodaman.billing.queue;

import com.garnevo.kotodaman.billing.IAPMain;
import com.garnevo.kotodaman.billing.util.IAPUtil;

public class BuyQueue
	extends LeafQueue
{
	/**
	 * A deferred purchase that keeps the product id and type until execute passes them to
	 * BuyProduct.
	 */
	public BuyQueue(IAPMain iapmain, String productId, int productType)
	{
		super(iapmain);
		this._productId = productId;
		this._productType = productType;
	}

	private String _productId = null;
	private int _productType;

	@Override
	public void execute()
	{
		// With no IAPMain, execute does nothing.
		if (this._iapMain != null)
		{
			IAPUtil.Log("BuyQueue execute() == " + _productId + " , _productType == " + _productType);

			this._iapMain.BuyProduct(_productId, _productType);
		}
	}

}
