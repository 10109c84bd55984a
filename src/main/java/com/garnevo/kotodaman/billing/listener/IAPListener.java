/*
 * Base for the billing callback adapters. It holds the IAPMain that receives forwarded results.
 * initialize sets that IAPMain and dispose clears it. IsInitialize reports whether one is
 * attached, so subclasses can drop callbacks that arrive before setup or after disposal.
 */
package com.garnevo.kotodaman.billing.listener;

import com.garnevo.kotodaman.billing.IAPMain;

public abstract class IAPListener {
	//---------------------------------------------------------------------
	// Variables.
	//---------------------------------------------------------------------
	/**親IAPMainクラス*/
	protected IAPMain _parentIAPMain = null;
	
	//---------------------------------------------------------------------
	// Public Methods.
	//---------------------------------------------------------------------
	/**
	 * 初期化
	 * @param parent 親のIAPMainクラス
	 */
	public void initialize(IAPMain parent) {
		_parentIAPMain = parent;
	}
	
	/**
	 * 破棄
	 */
	public void dispose() {
		// Once the parent is cleared, listeners that check IsInitialize ignore any late Billing
		// callback.
		_parentIAPMain = null;
	}
	
	/**
	 * リスナの初期化が済んだかを調べる
	 */
	public boolean IsInitialize() {
		if(_parentIAPMain != null) {
			return true;
		}
		return false;
	}
}
