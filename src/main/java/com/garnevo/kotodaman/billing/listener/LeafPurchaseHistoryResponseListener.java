/*
 * Builds a per-product report from the purchase history query. Each product id the game
 * configured, read from IAPMain as a comma-separated list, is marked 1, and the mark is raised to
 * 2 when any history record lists that id. The report is serialized to JSON, URL-encoded as UTF-8
 * and handed to RequestHistoryDataCallback. A non-OK result, a null list or any exception while
 * building it sends an empty string instead.
 */
package com.garnevo.kotodaman.billing.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.garnevo.kotodaman.billing.util.IAPUtil;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeafPurchaseHistoryResponseListener extends IAPListener implements PurchaseHistoryResponseListener{
	//-------------------------------------
	// Constructors
	//-------------------------------------
	/**
	 * コンストラクタ
	 */
	public LeafPurchaseHistoryResponseListener() {
	}
	
	//-------------------------------------
	// Override Methods(PurchaseHistoryResponseListener)
	//-------------------------------------
	@Override
	public void onPurchaseHistoryResponse(BillingResult billingResult,List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
		IAPUtil.PrintBillingResult("onPurchaseHistoryResponse",billingResult);
		if(IAPUtil.IsResponseCodeOK(billingResult) && purchaseHistoryRecordList != null) {
	        try {
	        	// ゲーム側が設定したProductIdをHashtableに格納し、そのProductIdと一致するかをチェックする
	        	Hashtable<String,Integer> productIdStatusHashtable = new Hashtable<String,Integer>();
	        	
	        	// カンマ区切りで入力されたProductIdをsplitで区切る
	        	String productIds = _parentIAPMain.GetHistoryProductIds();
	        	// A null or empty id string leaves the table empty, so the JSON still carries the
	        	// progress counts but an empty list; duplicate ids collapse to one key.
	        	if(productIds != null && productIds.length() > 0) {
	        		String[] productIdArray = productIds.split(",");
	        		if(productIdArray != null) {
	        			for(String productId : productIdArray) {
	        				// まず初期値は1を格納しておく
	        				productIdStatusHashtable.put(productId,1);
	        			}
	        		}	        		
	        	}
	        	
	        	JSONObject jroot = new JSONObject();

	        	int purchaseHistoryRecordListSize = purchaseHistoryRecordList.size();
	        	jroot.put("progress",purchaseHistoryRecordListSize);
	        	jroot.put("maxProgress",purchaseHistoryRecordListSize);

	        	JSONArray jarray = new JSONArray();
	        	
	        	// Example: configured ids "a,b" and one record listing b and c give a→1 and b→2; c
	        	// is ignored, because only keys already in the table are updated.
	        	for (int i=0;i<purchaseHistoryRecordListSize;i++) {
	        		PurchaseHistoryRecord purchase = purchaseHistoryRecordList.get(i);
	        		// Records that are null or list no products are skipped, but they are still
	        		// counted in progress and maxProgress, which both hold the full list size.
	        		if(purchase == null 
	        			|| purchase.getProducts() == null
	        			|| purchase.getProducts().size() <= 0) {
	        			continue;
	        		}
	        		
	        		// getProductsの取得するProductIdとゲーム側が設定したProductIdが一致するかどうか
	        		List<String> purchaseProductList = purchase.getProducts(); 
	        		for(String purchaseProductId : purchaseProductList) {
		        		if(productIdStatusHashtable.containsKey(purchaseProductId) == true) {
		        			// 存在すれば、「購入済み」の場合の2を格納する
		        			productIdStatusHashtable.put(purchaseProductId,2);
		        		}		        			
	        		}
	        	}
	        	
	        	// Entries come out in Hashtable iteration order, not in the order the game gave
	        	// the ids.
	        	Set<String> keys = productIdStatusHashtable.keySet();
	        	for(String key : keys) {
	    			JSONObject jbody = new JSONObject();
	    			
	    			// ProductId
	    			jbody.put("productId",key);
	    			// ゲーム側のProductIdごとのステータス
	    			jbody.put("subsFreeTrialStatus",productIdStatusHashtable.get(key));
	    			
	        		jarray.put(jbody);	        		
	        	}

	        	jroot.put("list",jarray);
	        	
	        	// RequestHistoryDataCallback receives this encoded string, not raw JSON;
	        	// URLEncoder's charset-name form can throw a checked exception, which lands in the
	        	// catch below.
	        	String encodedjson = URLEncoder.encode(jroot.toString(),"UTF-8");
	        	_parentIAPMain.RequestHistoryDataCallback(encodedjson);
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            _parentIAPMain.RequestHistoryDataCallback("");
	        }
		}
		else {
			// 失敗した場合
            _parentIAPMain.RequestHistoryDataCallback("");
		}
	}
}
