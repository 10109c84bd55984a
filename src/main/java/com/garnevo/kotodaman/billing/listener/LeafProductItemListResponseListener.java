/*
 * Delivers a product details query result to IAPMain. An OK result adds the returned details
 * through AddProductDataListByProductIds, while any other code is sent to onError with the
 * original result.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import java.util.List;

public class LeafProductItemListResponseListener extends IAPListener implements ProductDetailsResponseListener {
	
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafProductItemListResponseListener() {
	}
	
	//-------------------------------------
	// Override Methods(ProductDetailsResponseListener)
	//-------------------------------------
	@Override
	public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
		IAPUtil.PrintBillingResult("LeafProductItemListResponseListener onproductDetailsResponse", billingResult);
		if(IAPUtil.IsResponseCodeOK(billingResult)) {
			// The list is passed on as received, so an OK response with an empty or null list
			// reaches IAPMain unchanged.
			_parentIAPMain.AddProductDataListByProductIds(productDetailsList);
		}
		else {
			// 失敗した場合
			_parentIAPMain.onError(billingResult);
		}
	}
}
