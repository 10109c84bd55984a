/*
 * Routes product details results like the plain product details listener, but an OK result goes to
 * GetProductDataListByProductIdsCallback with both the BillingResult and the details list, so
 * IAPMain can answer the request that asked for them. Other codes go to onError.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import java.util.List;

public class LeafProductItemListResponseListenerWithCB extends IAPListener implements ProductDetailsResponseListener {
	
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafProductItemListResponseListenerWithCB() {
	}
	
	//-------------------------------------
	// Override Methods(ProductDetailsResponseListener)
	//-------------------------------------
	@Override
	public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
		IAPUtil.PrintBillingResult("LeafProductItemListResponseListenerWithCB onproductDetailsResponse", billingResult);
		if(IAPUtil.IsResponseCodeOK(billingResult)) {
			// Both arguments are forwarded untouched, including a null or empty list under an OK
			// code.
			_parentIAPMain.GetProductDataListByProductIdsCallback(billingResult, productDetailsList);
		}
		else {
			// 失敗した場合
			_parentIAPMain.onError(billingResult);
		}
	}
}
