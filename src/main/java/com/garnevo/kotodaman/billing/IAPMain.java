/*
 * Bridges a Unity game to Google Play Billing: it builds a BillingClient, connects, and passes
 * results back through an IAPParam that holds the callback names given to Initialize. Game
 * requests such as product lookups, purchases and resume are not run directly but appended to
 * _callbackQueues. One static background thread runs the head entry about once a second, only
 * while initialized, while no client is being created and while the client is ready, and otherwise
 * it reconnects. Purchases are serialized to JSON, saved per purchase token with LocalSave, and
 * later read back for signature checks or deleted on consume.
 */
package com.garnevo.kotodaman.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;
import com.garnevo.kotodaman.billing.listener.LeafAcknowledgePurchaseListener;
import com.garnevo.kotodaman.billing.listener.LeafConnectionListener;
import com.garnevo.kotodaman.billing.listener.LeafConsumeResponseListener;
import com.garnevo.kotodaman.billing.listener.LeafProductItemListResponseListener;
import com.garnevo.kotodaman.billing.listener.LeafProductItemListResponseListenerWithCB;
import com.garnevo.kotodaman.billing.listener.LeafPurchaseHistoryResponseListener;
import com.garnevo.kotodaman.billing.listener.LeafPurchaseItemCheckResponseListener;
import com.garnevo.kotodaman.billing.listener.LeafPurchasesResponseListener;
import com.garnevo.kotodaman.billing.listener.LeafPurchasesUpdatedListener;
import com.garnevo.kotodaman.billing.listener.LeafReConnectionListener;
import com.garnevo.kotodaman.billing.model.IAPParam;
import com.garnevo.kotodaman.billing.queue.BuyQueue;
import com.garnevo.kotodaman.billing.queue.ItemListQueue;
import com.garnevo.kotodaman.billing.queue.LeafQueue;
import com.garnevo.kotodaman.billing.queue.ResumeQueue;
import com.garnevo.kotodaman.billing.util.Base64;
import com.garnevo.kotodaman.billing.util.IAPUtil;
import com.garnevo.kotodaman.billing.util.LocalSave;
import com.garnevo.kotodaman.billing.util.Security;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPMain {
	
	//ITEM種別
	public static final int PRODUCT_TYPE_INAPP = 1;
	public static final int PRODUCT_TYPE_SUBS = 2;
	/**
	 * Divisor from Play's micro-unit prices to whole units: 120000000 micros / 1000000 gives 120.
	 */
	public static final int MICRO_PRICE = 1000000;
	
	/**
	 * Used to build the client, to launch the billing flow and as the context for LocalSave; it is
	 * refetched from UnityPlayer.currentActivity when null.
	 */
	private Activity _activity = null;
	
	private volatile BillingClient _billingClient = null;
	
	private IAPParam _iapParam = new IAPParam();
	
	/**
	 * Set only when the first connection reports OK. It gates the early return in Initialize,
	 * queueing in ExecPurchase, GetItemDataByProductIds and ResumeIap, and all work in the worker
	 * loop.
	 */
	private volatile boolean _isInitialize = false;
	/**
	 * Product of the latest BuyProduct call, attached to purchase success, failure and error
	 * reports; a second BuyProduct overwrites it.
	 */
	private String _productId = "";
	/**
	 * True while a client is being built and connected; the worker skips both queue processing and
	 * reconnect attempts while it is set.
	 */
	private volatile boolean _doingCreateBillingClient = false;
	private int _threadSleepTime = 1000; 
	/**
	 * FIFO of pending operations: the worker runs index 0, then removes it. Null before Initialize
	 * and after dispose.
	 */
	private List<LeafQueue> _callbackQueues = null; 
	/**
	 * Static, so a single worker is shared by every instance; StartASyncOperation starts a new one
	 * only when none is alive.
	 */
	private static Thread _thread;
	/**
	 * Read by the worker after each sleep; when true, the loop ends.
	 */
	private volatile boolean _isForceThreadStop = false;
	
	/**
	 * Key passed to Security.verifyPurchase in onGetTransactionJson; SetPublicKey must run before
	 * transactions are read.
	 */
	private String _publicSecurityKey = "";
	
	/**
	 * Details gathered across the in-app and subscription steps of one GetItemDataByProductIds
	 * request, serialized in GetProductDataListByProductIdsCallback.
	 */
	private List<ProductDetails> _productItemList = null;
	private String _productIds = null;
	/**
	 * Read by AddProductDataListByProductIds to queue the subscription step.
	 */
	private String _subscriptionIds = null;
	private String _historyProductIds = null;
	
	/**
	 * Listener objects built once with the instance, bound to it by initialize() in Initialize and
	 * handed to the Billing calls below.
	 */
	private LeafAcknowledgePurchaseListener _leafAcknowledgePurchaseListener = new LeafAcknowledgePurchaseListener();
	private LeafConsumeResponseListener _leafConsumeResponseListener = new LeafConsumeResponseListener();
	private LeafPurchasesUpdatedListener _leafPurchaseUpdateListener = new LeafPurchasesUpdatedListener();
	private LeafPurchaseItemCheckResponseListener _leafPurchaseItemCheckResponseListener = new LeafPurchaseItemCheckResponseListener();
	private LeafPurchaseHistoryResponseListener _leafPurchaseHistoryResponseListener = new LeafPurchaseHistoryResponseListener();
	private LeafPurchasesResponseListener _leafPurchasesResponseListener = new LeafPurchasesResponseListener();
	private LeafProductItemListResponseListener _leafProductItemListResponseListener = new LeafProductItemListResponseListener();
	private LeafProductItemListResponseListenerWithCB _leafProductItemListResponseListenerWithCB = new LeafProductItemListResponseListenerWithCB();
	private LeafConnectionListener _leafConnectionListener = new LeafConnectionListener();
	private LeafReConnectionListener _leafReConnectionListener = new LeafReConnectionListener();
	
	
	/**<summary>
	 *  Google Play に接続してIAPを初期化する。
	 * </summary>
	 * 
	 * @param gameObjectName 戻り関数がある GameObjectの名前
	 * @param onInitFinished 初期化成功時の戻り関数名
	 * @param onInitFailed 初期化失敗時の戻り関数名
	 * @param onUpdatedProductList 商品リスト更新時の戻り関数名
	 * @param onPurchaseCheck 未消化データのチェック時の戻り関数名
	 * @param onPurchaseSuccess 課金処理成功時の戻り関数名
	 * @param onPurchaseFailure 課金処理失敗時の戻り関数名
	 * @param onError エラー時の戻り関数名
	 * @param logCategory 出力するログのカテゴリ
	 * @param onPurchaseHistory 購入履歴の取得完了時の戻り関数名
	 */
	public void Initialize(
			String gameObjectName,
			String onInitFinished,
			String onInitFailed, 
			String onUpdatedProductList,
			String onPurchaseCheck,
			String onPurchaseSuccess,
			String onPurchaseFailure, 
			String onError,
			String logCategory,
			String onPurchaseHistory
    ) {
		// Logging is set up before the early return so the state check is logged too.
		IAPUtil.Initialize(gameObjectName, logCategory);
		
		IAPUtil.Log("[Initialize] == " + _isInitialize );
		
		// A repeat call after a successful connection is ignored; dispose resets the flag so
		// Initialize can run again.
		if (_isInitialize) {
			return;
		}
		
		// Clears leftovers of an earlier attempt; it also raises _isForceThreadStop, which is
		// lowered again below before the worker starts.
		this.dispose();
		
		_iapParam.Initialize(
				onInitFinished, 
				onInitFailed, 
				onUpdatedProductList, 
				onPurchaseCheck, 
				onPurchaseSuccess, 
				onPurchaseFailure, 
				onError,
				onPurchaseHistory);
		
		// initialize
		_leafAcknowledgePurchaseListener.initialize(this);
		_leafConnectionListener.initialize(this);
		_leafReConnectionListener.initialize(this);
		_leafConsumeResponseListener.initialize(this);
		_leafPurchaseHistoryResponseListener.initialize(this);
		_leafPurchaseUpdateListener.initialize(this);
		_leafPurchaseItemCheckResponseListener.initialize(this);
		_leafPurchasesResponseListener.initialize(this);
		_leafProductItemListResponseListener.initialize(this);
		_leafProductItemListResponseListenerWithCB.initialize(this);
		
		// dispose left the queue null, so a fresh one is needed before anything is queued or the
		// worker touches it.
		// Synchronized on itself, the lock the worker holds, so adds from the game thread wait.
		_callbackQueues = Collections.synchronizedList(new ArrayList<LeafQueue>());
		_productId = null;
		_isForceThreadStop = false;
		
		_productItemList = new ArrayList<ProductDetails>();
		
	    // dispose just cleared _activity, so this path always takes the current Unity activity.
	    if (null == _activity) {
	    	_activity = UnityPlayer.currentActivity;
	    	
	    }
	    
		// Without an activity no client is built and _isInitialize stays false, so every queueing
		// method does nothing.
		if (null == _activity) {
            IAPUtil.LogError("!!!! activity is null. Do not Purchase Activity. !!!!");
		}
		else {
			_doingCreateBillingClient = true;
			
			// The purchases-updated listener is registered at build time; enablePendingPurchases
			// allows pending purchases, which onGetTransactionJson later declines to return.
			_billingClient = BillingClient.newBuilder(_activity)
					.setListener(_leafPurchaseUpdateListener)
				    .enablePendingPurchases()
				    .build();
	
			// The worker starts now but idles until onStartConnectionCallback sets _isInitialize
			// and clears _doingCreateBillingClient.
			_billingClient.startConnection(_leafConnectionListener);
			StartASyncOperation();
		}
		
	}
	/**<summary>
	 *  Google Play への接続完了時のコールバック。
	 * </summary>
	 * @param billingResult 接続結果
	 */
	public void onStartConnectionCallback(BillingResult billingResult) {
		IAPUtil.PrintBillingResult("onStartConnectionCallback .", billingResult);
		
        if (IAPUtil.IsResponseCodeOK(billingResult)) {
			_isInitialize = true;
			_doingCreateBillingClient = false;
			
			_iapParam.onSetupFinished(billingResult);
			
			// 初期化成功時の自動リストアあり
			onQueryPurchaseAsync(PRODUCT_TYPE_INAPP);
			// Both product types are queried right after connecting so purchases owned from
			// earlier sessions are fetched again.
			onQueryPurchaseAsync(PRODUCT_TYPE_SUBS);
        }
        else {
        	// On failure _doingCreateBillingClient stays true and _isInitialize false, so the
        	// worker does no queue work.
        	_iapParam.onSetupFailed(billingResult);
        }
            
    }    
	
	/**<summary>
	 * ライセンスKey(base64string)を更新する。
	 * </summary>
	 * @param publicKey 公開キー
	 */
	public void SetPublicKey(String publicKey) {
		_publicSecurityKey = publicKey;
	}
	
	/**
	 * Starts the worker again if it is no longer alive and queues a ResumeQueue entry; ignored
	 * before initialization.
	 */
	public void ResumeIap() {
		IAPUtil.Log("[ResumeIap] _isInitialize == " + _isInitialize);
		
		if (_isInitialize) {
			
			// 再開時にスレッドをスタート
			StartASyncOperation();
			
			if (_callbackQueues != null) {
				ResumeQueue queue = new ResumeQueue(this);
				_callbackQueues.add(queue);
			}
		}
	}
	/**<summary>
	 * Google Play の再接続を行う。
	 * </summary>
	 */
	public void onRestartConnection() {
		IAPUtil.Log("!!!! onRestartConnection !!!!");
		// Raised first so the worker stops calling here on each tick while the new connection is
		// pending; if the activity is missing the method returns with it still set.
		_doingCreateBillingClient = true;
		
	    if (_activity == null) {
	    	_activity = UnityPlayer.currentActivity;
	    }		
		
	    if (_activity == null) {
	        IAPUtil.LogError("!!!! activity is null. Do not Purchase Activity. !!!!");
	        return;
	    }
	    
	    // The old client's connection is ended before it is replaced.
	    if (_billingClient != null) {
			_billingClient.endConnection();
			_billingClient = null;
	    }
		
			_billingClient = BillingClient.newBuilder(_activity)
					.setListener(_leafPurchaseUpdateListener)
				    .enablePendingPurchases()
				    .build();
	
			// Uses the reconnection listener, whose callback only clears the flag and does not run
			// the purchase queries of the first connection.
			_billingClient.startConnection(_leafReConnectionListener);
		
	}
	

	/**<summary>
	 * 再接続完了時のコールバック。
	 * </summary>
	 * @param billingResult 接続結果
	 */
	public void onReStartConnectionCallback(BillingResult billingResult) {
		IAPUtil.PrintBillingResult("onStartConnectionCallback .", billingResult);
		// Cleared whatever the result; if the client is still not ready, the worker calls
		// onRestartConnection again on its next tick.
		_doingCreateBillingClient = false;
		
	}	
	
	/**<summary>
	 * リストアを行う。
	 * </summary>
	 * @param itemType アイテムタイプ
	 */
	public void onQueryPurchaseAsync(int itemType) {
		try {
			// Quietly skipped when no client is connected or ready.
			if (_billingClient != null && _billingClient.isReady()) {
				// subsかinappをInventoryにQueryをする。
				// アイテムを全部取得する。
				QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
						.setProductType(GetProductTypeStr(itemType))
						.build();
				_billingClient.queryPurchasesAsync(params, _leafPurchasesResponseListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**<summary>
	 * 商品データを取得する。
	 * </summary>
	 * @param productIds 商品IDリスト(カンマ区切り) 
	 * @param subscriptionIds 購読商品IDリスト(カンマ区切り)
	 */
	public void GetItemDataByProductIds(String productIds,String subscriptionIds) {
		IAPUtil.Log("GetProductDataListByProductIds productIds : " + productIds + " , subscriptionIds : " + subscriptionIds);
		
		// First of two steps: the in-app ids are queued now with isCallback false; the
		// subscription ids stored here are queued later by AddProductDataListByProductIds with
		// isCallback true.
		if (_isInitialize) {
			if (_callbackQueues != null) {
				_productIds = productIds;
				_subscriptionIds = subscriptionIds;
				// Drops results of any earlier lookup so the final list holds only this request's
				// products.
				_productItemList.clear();
				ItemListQueue queue = new ItemListQueue(this, productIds, PRODUCT_TYPE_INAPP, false);
				_callbackQueues.add(queue);
			}
		}
	}
	
	/**<summary>
	 * 商品データを取得する。ItemListQueue.java用
	 * </summary>
	 * @param productIds 商品IDリスト(カンマ区切り)
	 * @param productType アイテム種別
	 * @param isCallback コールバック
	 */
	
	public void onGetProductDataListByProductIds(String productIds, int productType, boolean isCallback) {
		try {
			// Ids are comma separated and empty entries are skipped, so "a,,b" yields products a
			// and b.
			String[] arrayProductIds = productIds.split(",");
			IAPUtil.Log("onGetProductDataListByProductIds : " + arrayProductIds.length + " , productType : " + productType + " , isCallback : " + isCallback);
			
			List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
			
			for(String productId:arrayProductIds){
				if (!productId.isEmpty()) productList.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
					    .setProductType(GetProductTypeStr(productType))
					    .build());
			}
			
			QueryProductDetailsParams queryProductDetailsParams =
				    QueryProductDetailsParams.newBuilder()
				        .setProductList(productList)
				        .build();
			
			// The in-app step always queries; the subscription step with no ids reports at once
			// with an OK result and no new details.
			if (!isCallback) {
				_billingClient.queryProductDetailsAsync(queryProductDetailsParams, _leafProductItemListResponseListener);
			}
			else {
				if (productList.size() > 0) {
					_billingClient.queryProductDetailsAsync(queryProductDetailsParams, _leafProductItemListResponseListenerWithCB);
				}
				else {
					BillingResult result = 
							BillingResult.newBuilder()
									.setResponseCode(BillingClient.BillingResponseCode.OK)
									.setDebugMessage("")
									.build();
					
					GetProductDataListByProductIdsCallback(result, null);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
            
			// On any exception, such as a null id string making split throw, the game gets an OK
			// result with an empty list string.
			BillingResult result = 
					BillingResult.newBuilder()
							.setResponseCode(BillingClient.BillingResponseCode.OK)
							.setDebugMessage("")
							.build();
            
            _iapParam.onUpdatedProductList(result, "");
        }
	}

	
	/**
	 * Appends one batch of in-app details, then queues the subscription step; a null batch still
	 * continues the chain.
	 */
	public void AddProductDataListByProductIds(List<ProductDetails> productItemList) {
		if (_productItemList != null) { 
			if (productItemList != null) {
				IAPUtil.Log("AddProductDataListByProductIds productItemList.size : " + productItemList.size() );
				_productItemList.addAll(productItemList);
			}
			
			ItemListQueue queue = new ItemListQueue(this, _subscriptionIds, PRODUCT_TYPE_SUBS, true);
			_callbackQueues.add(queue);
		}
		else {
			IAPUtil.Log("productItemList is NULL. please call [initialize.]");
		}
	}
	
	
	
	/**<summary>
	 * 商品データを取得する。
	 * </summary>
	 * @param result 取得結果
	 * @param productItemList 商品リスト
	 */
	public void GetProductDataListByProductIdsCallback(BillingResult result, List<ProductDetails> productItemList) {
		try {
			
			if (productItemList != null) {
				_productItemList.addAll(productItemList);
			}
			
			
			IAPUtil.Log("GetProductDataListByProductIdsCallback _productItemList.sizeTotal : " + _productItemList.size() );
    		
			// Builds {"detail":[...]} with one object per non-null product: id, type, title,
			// formatted price, whole-unit amount, currency code and subscription offers.
			JSONObject  jsonOBJ=new JSONObject();
    		JSONArray jsonArray=new JSONArray();
    		jsonOBJ.put("detail", jsonArray);
    		
        	for(final ProductDetails item : _productItemList) {
        		
        		if (item != null) {
	        			
	        			JSONObject iteminfo=new JSONObject();
	        			iteminfo.put("product_id", item.getProductId());
	        			iteminfo.put("product_type", item.getProductType());
	        			iteminfo.put("name", item.getTitle());
	        			
	        			// Defaults kept for products without a one-time offer, such as
	        			// subscriptions.
	        			String priceString = "0";
	        			long priceLong = 0;
	        			String priceCurrencyCode = "JPN";
				                
				                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = item.getOneTimePurchaseOfferDetails();
				                
				                if (oneTimePurchaseOfferDetails != null) {
				                	priceString = oneTimePurchaseOfferDetails.getFormattedPrice();
				                	// Integer division drops the fraction: 1990000 micros gives 1,
				                	// 120000000 gives 120.
				                	priceLong = oneTimePurchaseOfferDetails.getPriceAmountMicros() / MICRO_PRICE;
				                	priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
				                }
	    					
	    	        		iteminfo.put("price", priceString);
	    	        		iteminfo.put("amount", priceLong);
	        	    		iteminfo.put("currency_code", priceCurrencyCode);
	
	        	    		
	        	    		JSONObject detailObject = IAPUtil.ConvertJson(item.getSubscriptionOfferDetails());
	        	    		iteminfo.put("subs_details", detailObject);
	    					
	    					// json array に情報を入れる。
	        	    		jsonArray.put(iteminfo);
        		}
    	    }
        	
        	String productItemListJson = jsonOBJ.toString();
        	IAPUtil.Log("productItemListJson : " + productItemListJson);
			
			// encoding
			String encodedProductItemListJson = URLEncoder.encode(productItemListJson, "UTF-8");
			
    		_iapParam.onUpdatedProductList(result, encodedProductItemListJson);

		} catch (Exception e) {
            e.printStackTrace();
            // On any failure the original result is reported with an empty list string.
            _iapParam.onUpdatedProductList(result, "");
        }			
		
	}

	
	/**<summary>
	 * 購入処理をキューに追加する。
	 * </summary>
	 * @param productId 商品ID
	 * @param productType アイテム種別
	 */
	public void ExecPurchase(String productId, int productType) {
		IAPUtil.Log("ExecPurchase, productId : " + productId + " , productType : " + productType + " , _isInitialize == " + _isInitialize);
		// Only queued here; the worker later executes the BuyQueue entry, and nothing is queued
		// before initialization.
		if (_isInitialize) {
			BuyQueue queue = new BuyQueue(this, productId, productType);
			_callbackQueues.add(queue);
		}
	}
	
	/**
	 * Reads the purchase saved by onDoPurchases for this token and returns URL-encoded JSON with
	 * Base64 data, Base64 signature and product_id; returns null when nothing is saved, the state
	 * is not PURCHASED, verification fails or any step throws.
	 */
	public String onGetTransactionJson(String purchaseToken) {
		String encodeJson = null;
		JSONObject purchaseObject = LocalSave.GetPurchaseJsonByPurchaseToken(_activity, purchaseToken);
		if (purchaseObject != null) {
			JSONObject returnValueObject = new JSONObject();
			
			try {
				// These keys match the ones written in onDoPurchases.
				String productId = purchaseObject.getString("productId");
				String originalJson = purchaseObject.getString("originalJson");
				String signature = purchaseObject.getString("signature");
				int purchaseState = purchaseObject.getInt("purchaseState");
				
				if (purchaseState == Purchase.PurchaseState.PURCHASED) {
					if (Security.verifyPurchase(_publicSecurityKey, originalJson, signature)) {
			    		IAPUtil.Log("[after] onGetTransactionJson originalJson == " + originalJson);
			    		IAPUtil.Log("[after] onGetTransactionJson signature == " + signature);
			    		// getBytes uses the platform default charset before Base64 encoding.
			    		String dataEncode = Base64.encode(originalJson.getBytes());
			    		String signatureEncode = Base64.encode(signature.getBytes());
			    		  
			    		returnValueObject.put("data",  dataEncode);
			    		returnValueObject.put("signature",  signatureEncode);
			    		returnValueObject.put("product_id",  productId);
			    		
			    		encodeJson = URLEncoder.encode(returnValueObject.toString(), "UTF-8");
					} else {
			    		IAPUtil.LogError("onGetTransactionJson Verify Failed. please Check Signature.");
					}
				}else {
					IAPUtil.Log("!!!!onGetTransactionJson isPending. productId == " + productId + " , purchaseToken == " + purchaseToken );
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return encodeJson;
	}
	
	
	/**<summary>
	 * 購入対象の商品情報を問い合わせる。
	 * </summary>
	 * @param productId 商品ID
	 * @param productType アイテム種別
	 */
	public void BuyProduct(String productId, int productType) {
		// Kept for the later success, failure and error reports.
		_productId = productId;
		List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
		productList.add(QueryProductDetailsParams.Product.newBuilder()
			    .setProductId(_productId)
			    .setProductType(GetProductTypeStr(productType))
			    .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        		.setProductList(productList)
        		.build();
        
        
        // No flow is launched here; launchBillingFlow is called only from onDoLaunchBillingFlow.
        _billingClient.queryProductDetailsAsync(params, _leafPurchaseItemCheckResponseListener);
	}
	
	
	
	// 履歴をとる。
	public void RequestHistoryData(String productIds) {
		_historyProductIds = productIds;
		// Only subscription history is queried; the ids stay readable via GetHistoryProductIds
		// until RequestHistoryDataCallback clears them.
		execQueryPurchaseHistoryAsync(PRODUCT_TYPE_SUBS);
	}
	
	public String GetHistoryProductIds() {
		return _historyProductIds;
	}

	
	public void RequestHistoryDataCallback(String jsonResult) {
		_iapParam.onPurchaseHistory(jsonResult);
		_historyProductIds = null;
	}
	
	public void onDoLaunchBillingFlow(BillingFlowParams billingFlowParams) {
		BillingResult result = _billingClient.launchBillingFlow(_activity, billingFlowParams);
		IAPUtil.PrintBillingResult("onDoLaunchBillingFlow finish", result);	
	}

	
	/**
	 * Serializes each non-null purchase into {"purchases":[...]}, saves each entry locally and
	 * reports the JSON; with no purchases or on an exception the same result is reported with an
	 * empty string.
	 */
	public void onDoPurchases(BillingResult result, List<Purchase> purchases) {
		try {
		
			if (purchases != null && purchases.size() > 0) {
				JSONObject  jsonOBJ=new JSONObject();
		   		JSONArray jsonArray=new JSONArray();
		   		jsonOBJ.put("purchases", jsonArray);
		   		
		   		
		   	    for (int i = 0; i < purchases.size(); i++) {
		   	    	Purchase purchase = purchases.get(i);
		   	    	
		   	    	if (purchase != null) {
		   	    		IAPUtil.Log("onDoPurchases[" + i + "]  purchase == " + purchase.toString());
		   	    		
		   	    		JSONObject iteminfo=new JSONObject();
		   	    		String orderId = purchase.getOrderId();
		   	    		String uniqId = "";
		   	    		String purchaseToken = purchase.getPurchaseToken();
		   	    		int purchaseState = purchase.getPurchaseState();
		   	    		boolean isAcknowledged = purchase.isAcknowledged();
		   	    		String signature = purchase.getSignature();
		   	    		String originalJson = purchase.getOriginalJson();
		   	    		long purchaseTime = purchase.getPurchaseTime();
		   	    		boolean isAutoRenewing = purchase.isAutoRenewing();
		   	    		
		   	    		String productId = "";
		   	    			
		   	    		if (purchase.getProducts() != null && purchase.getProducts().size() > 0) {
		   	    			// Only the first product of a purchase is reported.
		   	    			productId = purchase.getProducts().get(0);
		   	    		}
		   	    		
		   	    		// Keeps the position in the incoming list, so a null entry leaves a gap:
		   	    		// indices 0 and 2 for three purchases with a null middle one.
		   	    		iteminfo.put("index", i);
		   	    		iteminfo.put("orderId", orderId);
		   	    		iteminfo.put("uniqId", uniqId);
		   	    		iteminfo.put("productId", productId);
		   	    		iteminfo.put("purchaseToken", purchaseToken);
		   	    		iteminfo.put("purchaseState", purchaseState);
		   	    		iteminfo.put("isAcknowledge", isAcknowledged);
		   	    		iteminfo.put("signature", signature);		   	    		
		   	    		iteminfo.put("originalJson", originalJson);
		   	    		iteminfo.put("purchaseTime", purchaseTime);
		   	    		iteminfo.put("isAutoRenewing", isAutoRenewing);
		   	    		
						// save local
						LocalSave.SavePurchaseJson(_activity, iteminfo);
						
		   	    		// json array に情報を入れる。
		   	    		jsonArray.put(iteminfo);
		   	    	}
		   	    }
			
		   	    String purchasesJson = jsonOBJ.toString();
				
				_iapParam.onPurchaseCheck(result, purchasesJson);
			}
			else {
				_iapParam.onPurchaseCheck(result, "");
			}
		} catch (Exception e) {
            e.printStackTrace();
			_iapParam.onPurchaseCheck(result, "");
        }	
	}
	
	public void onPurchaseConsume(String purchaseToken) {
		
		// The local record is removed before consumption is requested, so onGetTransactionJson
		// returns null for this token from now on, whatever the consume outcome.
		LocalSave.DeleteByPurchaseToken(_activity, purchaseToken);
		
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
			        .setPurchaseToken(purchaseToken)
			        .build();
		
		_billingClient.consumeAsync(consumeParams, _leafConsumeResponseListener);
		
	}
	
	public void onPurchaseSuccess(BillingResult result, String purchaseToken) {
		_iapParam.onPurchaseSuccess(result, _productId, "", purchaseToken);
	}
	
	public void onPurchaseFailed(BillingResult result, String purchaseToken) {
		_iapParam.onPurchaseFailure(result, _productId, "", purchaseToken);
	}	
	
	public void onError(BillingResult result) {
        IAPUtil.Error(result);
        _iapParam.onError(result, _productId);
    }	
	
    /**
     * Clears the flag and drops the client so the worker's next tick finds no ready client and
     * calls onRestartConnection.
     */
    public void onBillingServiceDisconnected() {
        IAPUtil.Log("onBillingServiceDisconnected. retry startConnection");
        _doingCreateBillingClient = false;
        
        try {
    		if (_billingClient != null) {
    			_billingClient.endConnection();
    			_billingClient = null;
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }	
	
    /**<summary>
	 * スレッドを実行する。
	 * </summary>
	 */
	private synchronized void StartASyncOperation() { 

		// A new worker is created only when none exists or the last one has exited.
		if (  _thread == null || !_thread.isAlive() )
		{
			
			_thread = new Thread(new Runnable() { 
					public void run()
					{ 
						IAPUtil.Log("StartASyncOperation Running Start"); 
						
						while (true) {
							if(_isInitialize){ 
								
								if (_doingCreateBillingClient == false) {
									// A missing or not-ready client triggers onRestartConnection,
									// which raises _doingCreateBillingClient so this branch waits
									// for the reconnect callback.
									BillingClient billingClient = _billingClient;
									if (billingClient != null && billingClient.isReady()) {
										
										synchronized(_callbackQueues){
											try {
												if (_callbackQueues.size() > 0) {
													IAPUtil.Log("async operation size == " + _callbackQueues.size());
													// Executed before removal, so an entry whose execute
													// throws stays at index 0 and is retried next tick;
													// at most one entry runs per second.
													_callbackQueues.get(0).execute();
													_callbackQueues.remove(0);
												}
											} catch  (Exception e) {
												e.printStackTrace();
											}
			                        	}
									}
									else {
										// 切断された場合は再接続を行う。
										onRestartConnection();
									}
								}
							}

							try{
								// Sleeps 1000 ms between ticks whether or not work was done.
								Thread.sleep(_threadSleepTime);
							}catch(InterruptedException e){
							}catch (Exception e) {
								e.printStackTrace();
							}

							// Checked after the sleep, so a stop raised by dispose takes effect
							// within about one sleep period.
							if (_isForceThreadStop) { 
								IAPUtil.Log("StartASyncOperation Running Finish.....");
								break;
							}
						}
					} 
				}
			);
			_thread.start();
		}
		
	}

	/**<summary>
	 *  メモリ内の値を破棄する。
	 * </summary>
	 */
	public void dispose() {
		
		// Ends the connection, drops queued work, unbinds the listeners and resets the flags; the
		// raised stop flag makes the worker exit after its current sleep.
		if (_billingClient != null) {
			_billingClient.endConnection();
			_billingClient = null;
		}
		
		// The fresh IAPParam holds no callback names until Initialize fills it.
		_iapParam = new IAPParam();
		_activity = null;
		_productId = null;
		if (_callbackQueues != null) {
			_callbackQueues.clear();
		}
		_callbackQueues = null;
		
		_leafAcknowledgePurchaseListener.dispose();
		_leafReConnectionListener.dispose();
		_leafConnectionListener.dispose();
		_leafConsumeResponseListener.dispose();
		_leafPurchaseHistoryResponseListener.dispose();
		_leafPurchaseUpdateListener.dispose();
		_leafPurchaseItemCheckResponseListener.dispose();
		_leafPurchasesResponseListener.dispose();
		_leafProductItemListResponseListener.dispose();
		
		_doingCreateBillingClient = false;
		_isInitialize = false;
		_isForceThreadStop = true;
	}
	
	// 購入を承認
	public void onDoAcknowledge(String purchaseToken) {
	    AcknowledgePurchaseParams acknowledgePurchaseParams =
	        AcknowledgePurchaseParams.newBuilder()
	            .setPurchaseToken(purchaseToken)
	            .build();
	    
	    // Acknowledges the purchase token; the outcome goes to the acknowledge listener, which
	    // reports it with this token.
	    _leafAcknowledgePurchaseListener.SetPurchaseToken(purchaseToken);
	    _billingClient.acknowledgePurchase(acknowledgePurchaseParams, _leafAcknowledgePurchaseListener);
	}
	
	private void execQueryPurchaseHistoryAsync(int productType) {
		

        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
        		.setProductType(GetProductTypeStr(productType))
                .build();
        _billingClient.queryPurchaseHistoryAsync(params, _leafPurchaseHistoryResponseListener);
	}
	
	/**
	 * Maps 1 to "inapp" and 2 to "subs"; any other value falls back to "inapp".
	 */
	private String GetProductTypeStr(int productType) {
		String name = "inapp";
		
		switch(productType) {
		case PRODUCT_TYPE_INAPP:
			break;
		case PRODUCT_TYPE_SUBS:
			name = "subs";
			break;
		}
		
		return name;
	}
	
}
