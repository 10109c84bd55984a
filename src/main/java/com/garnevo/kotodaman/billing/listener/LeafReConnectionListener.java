/*
 * Counterpart of the first-connection listener, used when reconnecting: the setup result goes to
 * onReStartConnectionCallback instead, while a disconnect goes to the same
 * onBillingServiceDisconnected handler. Unlike that listener, it writes no log.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class LeafReConnectionListener extends IAPListener implements BillingClientStateListener{

	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafReConnectionListener() {
	}

	//-------------------------------------
	// Override Methods(BillingClientStateListener)
	//-------------------------------------
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Callbacks are dropped while no IAPMain is attached.
		if (IsInitialize() == false) {
			return;
		}

		// 再接続の結果をIAPMainに通知する
		_parentIAPMain.onReStartConnectionCallback(billingResult);
	}

	@Override
	public void onBillingServiceDisconnected() {
		if (IsInitialize() == false) {
			return;
		}

		_parentIAPMain.onBillingServiceDisconnected();
	}
}
