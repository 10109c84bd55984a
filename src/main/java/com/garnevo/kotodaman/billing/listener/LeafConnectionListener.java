/*
 * Forwards the outcome of the first Billing service connection, and any later disconnect, to the
 * attached IAPMain, logging the setup result first. Nothing is forwarded when no IAPMain is
 * attached.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.garnevo.kotodaman.billing.util.IAPUtil;

public class LeafConnectionListener extends IAPListener implements BillingClientStateListener{

	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafConnectionListener() {
	}

	//-------------------------------------
	// Override Methods(BillingClientStateListener)
	//-------------------------------------
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Setup results are passed on whatever their response code, so IAPMain decides between
		// success and failure.
		IAPUtil.PrintBillingResult("onBillingSetupFinished", billingResult);
		if(IsInitialize() == false) {
			return;
		}

		// 接続結果をIAPMainに通知する
		_parentIAPMain.onStartConnectionCallback(billingResult);
	}

	@Override
	public void onBillingServiceDisconnected() {
		if (IsInitialize() == false) {
			return;
		}

		_parentIAPMain.onBillingServiceDisconnected();
	}
}
