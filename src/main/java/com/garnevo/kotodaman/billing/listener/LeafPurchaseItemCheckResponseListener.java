/*
 * Handles the product details query made before a purchase. From the first returned product it
 * builds BillingFlowParams and asks IAPMain to launch the purchase flow through
 * onDoLaunchBillingFlow. Errors go to IAPMain.onError, either as the library's own result or as a
 * locally built one when the list is empty. Nothing is forwarded when no IAPMain is attached.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import java.util.ArrayList;
import java.util.List;

public class LeafPurchaseItemCheckResponseListener extends IAPListener implements ProductDetailsResponseListener {
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafPurchaseItemCheckResponseListener () {
	}
	
	//-------------------------------------
	// Override Methods(ProductDetailsResponseListener)
	//-------------------------------------
	@Override
	public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
		IAPUtil.PrintBillingResult("onproductDetailsResponse", billingResult);
		if (IsInitialize() == false) {
			return;
		}
		if (IAPUtil.IsResponseCodeOK(billingResult)) {
			// A null or empty list under an OK code becomes a locally built BillingResult with
			// response code -1 and a debug message, so callers see it as an error.
			if (productDetailsList == null
					|| productDetailsList.size() < 1) {
				IAPUtil.Log("productDetailsList is null.");
				BillingResult notFoundResult = BillingResult.newBuilder()
					.setResponseCode(-1)
					.setDebugMessage("productDetailsList is null. buy product_id is not found.").build();
	            _parentIAPMain.onError(notFoundResult);
			}
			else {
				// Every returned product is logged, but only index 0 is bought.
				for (int i = 0; i < productDetailsList.size(); i++) {
					ProductDetails productDetails = productDetailsList.get(i);
					IAPUtil.Log("ProductDetails[" + i + "] == " + productDetails.toString());
				}
				ProductDetails productDetails = productDetailsList.get(0);			
				// If the first element is null, no callback fires at all.
				if (productDetails != null) {
					// 先頭のProductDetailsから購入パラメータを作る。
					BillingFlowParams.ProductDetailsParams productDetailsParams;
					// SUBSCRIPTIONの場合は、
					if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
						// The token stays empty when the product has no subscription offers;
						// otherwise the first offer's token is used, so later offers are never
						// chosen here.
						String offerToken = "";
						// 先頭のオファーのトークンをsetOfferTokenに渡す。
						if (productDetails.getSubscriptionOfferDetails() != null
								&& productDetails.getSubscriptionOfferDetails().size() > 0) {
							offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
						}
						productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetails)
										.setOfferToken(offerToken) 
										.build();
					}
					else {
						// In-app products take no offer token.
						productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetails)
										.build();
					}
					// The flow always carries exactly one product.
					List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
					productDetailsParamsList.add(productDetailsParams);
					
					// ProductDetailsParamsリストからBillingFlowParamsを生成する。
					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(productDetailsParamsList)
							.build();
					
					// IAPMainの「onDoLaunchBillingFlow」をコールする。
					_parentIAPMain.onDoLaunchBillingFlow(billingFlowParams);
				}				
			}
		}
		else{
			// 失敗した場合
            _parentIAPMain.onError(billingResult);
		}
	}
}
