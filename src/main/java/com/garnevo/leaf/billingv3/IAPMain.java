/*
 * Bridges a Unity game to the Google Play Billing client for one-time in-app products and reports
 * results back through IAPParam. Initialize builds a BillingClient, starts its connection and
 * launches one static worker thread. Game-thread requests such as ExecPurchase,
 * GetItemDataBySkuIds and ResumeIap are only appended to a synchronized queue. The worker runs the
 * head entry once per pass while the client is ready and no client is being built, and it rebuilds
 * a missing or unready client through onRestartConnection. Purchases are stored locally by token
 * so that onGetTransactionJson can later return a verified, Base64-encoded receipt, and
 * onPurchaseConsume deletes that record.
 */
package com.garnevo.leaf.billingv3;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;
import com.garnevo.leaf.billingv3.listener.LeafAcknowledgePurchaseListener;
import com.garnevo.leaf.billingv3.listener.LeafConnectionListener;
import com.garnevo.leaf.billingv3.listener.LeafConsumeResponseListener;
import com.garnevo.leaf.billingv3.listener.LeafProductItemListResponseListener;
import com.garnevo.leaf.billingv3.listener.LeafPurchaseHistoryResponseListener;
import com.garnevo.leaf.billingv3.listener.LeafPurchaseItemCheckResponseListener;
import com.garnevo.leaf.billingv3.listener.LeafPurchasesResponseListener;
import com.garnevo.leaf.billingv3.listener.LeafPurchasesUpdatedListener;
import com.garnevo.leaf.billingv3.listener.LeafReConnectionListener;
import com.garnevo.leaf.billingv3.model.IAPParam;
import com.garnevo.leaf.billingv3.queue.BuyQueue;
import com.garnevo.leaf.billingv3.queue.ItemListQueue;
import com.garnevo.leaf.billingv3.queue.LeafQueue;
import com.garnevo.leaf.billingv3.queue.ResumeQueue;
import com.garnevo.leaf.billingv3.util.Base64;
import com.garnevo.leaf.billingv3.util.IAPUtil;
import com.garnevo.leaf.billingv3.util.LocalSave;
import com.garnevo.leaf.billingv3.util.Security;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPMain {
    /**
     * Taken from UnityPlayer.currentActivity when null and used to build the client, launch the
     * billing flow and reach local purchase storage; dispose clears it, so the next Initialize
     * reads the current activity again.
     */
    private Activity _activity = null;
    /**
     * Volatile because the worker reads it and replaces it through onRestartConnection, while
     * game-thread calls and billing callbacks also use it.
     */
    private volatile BillingClient _billingClient = null;
    private IAPParam _iapParam = new IAPParam();
    /**
     * Set to true only by onStartConnectionCallback on an OK result and cleared by dispose; until
     * it is set, the worker idles and ExecPurchase, GetItemDataBySkuIds and ResumeIap drop their
     * requests.
     */
    private volatile boolean _isInitialize = false;
    /**
     * SKU of the latest BuyProduct call, which onPurchaseSuccess and onPurchaseFailed report; it
     * is null after Initialize or dispose until BuyProduct runs.
     */
    private String _skuId = "";

    /**
     * True while a client is being built and connected, and the worker neither dequeues nor
     * rebuilds while it is set; onStartConnectionCallback (on OK only),
     * onReStartConnectionCallback and onBillingServiceDisconnected clear it.
     */
    private volatile boolean _doingCreateBillingClient = false;
    /**
     * Worker pause per pass in milliseconds; because one entry runs per pass, five queued requests
     * take about five seconds to drain.
     */
    private int _threadSleepTime = 1000;
    private List<LeafQueue> _callbackQueues = null;
    private volatile boolean _isForceThreadStop = false;
    private String _publicSecurityKey = "";
    /**
     * Static, so one worker is shared by every IAPMain instance; StartASyncOperation starts a new
     * one only when none is alive.
     */
    private static Thread _thread = null;
    /**
     * Divisor that turns price micros into whole units; for example, 1,990,000 micros becomes 1
     * because the long division truncates.
     */
    private int MICRO_PRICE = 1000000;

    /**
     * Each listener is given this instance in Initialize and disposed in dispose, and the same
     * listener objects are reused across re-initialization.
     */
    private LeafAcknowledgePurchaseListener _leafAcknowledgePurchaseListener = new LeafAcknowledgePurchaseListener();
    private LeafConsumeResponseListener _leafConsumeResponseListener = new LeafConsumeResponseListener();
    private LeafPurchasesUpdatedListener _leafPurchaseUpdateListener = new LeafPurchasesUpdatedListener();
    private LeafPurchaseItemCheckResponseListener _leafPurchaseItemCheckResponseListener = new LeafPurchaseItemCheckResponseListener();
    private LeafPurchaseHistoryResponseListener _leafPurchaseHistoryResponseListener = new LeafPurchaseHistoryResponseListener();
    private LeafPurchasesResponseListener _leafPurchasesResponseListener = new LeafPurchasesResponseListener();
    private LeafProductItemListResponseListener _leafProductItemListResponseListener = new LeafProductItemListResponseListener();

    private LeafConnectionListener _leafConnectionListener = new LeafConnectionListener();
    private LeafReConnectionListener _leafReConnectionListener = new LeafReConnectionListener();

    /**
     * Synchronized on this instance, so two calls on the same object cannot both see no live
     * thread and start two workers.
     */
    private synchronized void StartASyncOperation() {
        if (_thread == null || _thread.isAlive() == false) {
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    IAPUtil.Log("StartASyncOperation Running Start");
                    while (true) {
                        // Read once into a local so that the null check and isReady test the same
                        // client even if another thread swaps _billingClient meanwhile.
                        BillingClient billingClient = _billingClient;
                        if (_isInitialize == false || _doingCreateBillingClient == true) {
                            // Wait until initialized and no billing client is being created; the
                            // sleep and stop check below still run while waiting.
                        } else if (billingClient != null && billingClient.isReady()) {
                            synchronized (_callbackQueues) {
                                try {
                                    if (_callbackQueues.size() > 0) {
                                        IAPUtil.Log("async operation size == " + _callbackQueues.size());
                                        // The head entry is executed before it is removed; if
                                        // execute throws, the removal is skipped and the same
                                        // entry runs again on the next pass.
                                        LeafQueue callback = _callbackQueues.get(0);
                                        callback.execute();
                                        _callbackQueues.remove(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Covers a null client, as left by onBillingServiceDisconnected, or
                            // one not yet ready; this sets _doingCreateBillingClient, so later
                            // passes wait until the reconnection callback clears it.
                            onRestartConnection();
                        }

                        try {
                            Thread.sleep(_threadSleepTime);
                        } catch (java.lang.InterruptedException e) {
                            // mute
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Checked after the sleep, so dispose stops the worker up to one interval
                        // later; a call to Initialize in that gap resets the flag and keeps the
                        // same worker running.
                        if (_isForceThreadStop == true) {
                            IAPUtil.Log("StartASyncOperation Running Finish.....");
                            break;
                        }
                    }
                }
            });
            _thread.start();
        }
    }

    /**
     * Queries INAPP purchase history, and the results go to the history listener.
     */
    private void execQueryPurchaseHistoryAsync() {
        _billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, _leafPurchaseHistoryResponseListener);
    }


    /**
     * Remembers productId as _skuId and looks up the details of that single SKU; the item-check
     * listener receives the result.
     */
    public void BuyProduct(String productId, String orderNo) {
        List<String> skuList = new ArrayList<>();
        _skuId = productId;

        skuList.add(_skuId);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        // Dereferences _billingClient directly, so a non-null client is needed.
        _billingClient.querySkuDetailsAsync(params, _leafPurchaseItemCheckResponseListener);
    }


    /**
     * Only queues a BuyQueue for the worker; a call made before initialization succeeds is dropped
     * without any callback.
     */
    public void ExecPurchase(final String productId, final String orderNo) {
        IAPUtil.Log("ExecPurchase, skuId : " + productId + " , uniqId : " + orderNo);
        if (_isInitialize == true) {
            BuyQueue callback = new BuyQueue(this, productId, orderNo);
            _callbackQueues.add(callback);
        }
    }

    /**
     * Queues an ItemListQueue holding the comma-separated id string; before initialization, the
     * request is dropped without any callback.
     */
    public void GetItemDataBySkuIds(final String productIds) {
        IAPUtil.Log("GetProductDataListBySkuIds : " + productIds + " , _isInitialize : " + _isInitialize);
        if (_isInitialize == true && _callbackQueues != null) {
            ItemListQueue callback = new ItemListQueue(this, productIds);
            _callbackQueues.add(callback);
        }
    }


    /**
     * Builds {"detail":[...]} with product_id, name, formatted price, whole-unit amount and
     * currency code for each non-null entry, then URL-encodes it and passes it to
     * onUpdatedProductList.
     */
    public void GetProductDataListBySkuIdsCallback(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        String productItemListJson = "";

        try {
            JSONObject jsonDetailList = new JSONObject();
            JSONArray jsonValues = new JSONArray();
            jsonDetailList.put("detail", jsonValues);

            // A null list throws here and ends in the catch, which reports an empty string with
            // the same billingResult.
            for (SkuDetails data : skuDetailsList) {
                if (data == null) {
                    continue;
                }

                JSONObject detail = new JSONObject();
                detail.put("product_id", data.getSku());
                detail.put("name", data.getTitle());
                detail.put("price", data.getPrice());
                detail.put("amount", data.getPriceAmountMicros() / MICRO_PRICE);
                detail.put("currency_code", data.getPriceCurrencyCode());
                jsonValues.put(detail);
            }

            productItemListJson = jsonDetailList.toString();
            IAPUtil.Log("productItemListJson : " + productItemListJson);
            // Encoded as UTF-8 URL form, so the receiver must decode it; for example, spaces
            // become plus signs.
            productItemListJson = URLEncoder.encode(productItemListJson, "UTF-8");

            _iapParam.onUpdatedProductList(billingResult, productItemListJson);
        } catch (Exception e) {
            e.printStackTrace();
            _iapParam.onUpdatedProductList(billingResult, "");
        }
    }

    /**
     * Once a connection has succeeded, repeat calls are ignored, though logging is still set up
     * first on every call.
     */
    public void Initialize(String gameObjectName, String onInitFinished,
                           String onInitFailed,
                           String onUpdatedProductList,
                           String onPurchaseCheck,
                           String onPurchaseSuccess,
                           String onPurchaseFailure,
                           String onError, String logCategory) {
        IAPUtil.Initialize(gameObjectName, logCategory);
        IAPUtil.Log("[Initialize] == " + _isInitialize);
        if (_isInitialize == true) {
            return;
        }
        // Clears any earlier attempt, including a client whose connection never succeeded, and
        // sets the stop flag, which is reset just below.
        dispose();

        _iapParam.Initialize(onInitFinished, onInitFailed, onUpdatedProductList, onPurchaseCheck, onPurchaseSuccess, onPurchaseFailure, onError);

        _leafAcknowledgePurchaseListener.initialize(this);
        _leafConnectionListener.initialize(this);
        _leafReConnectionListener.initialize(this);
        _leafConsumeResponseListener.initialize(this);
        _leafPurchaseHistoryResponseListener.initialize(this);
        _leafPurchaseUpdateListener.initialize(this);
        _leafPurchaseItemCheckResponseListener.initialize(this);
        _leafPurchasesResponseListener.initialize(this);
        _leafProductItemListResponseListener.initialize(this);

        // Synchronized on itself, the lock the worker holds, so adds from the game thread wait.
        _callbackQueues = Collections.synchronizedList(new ArrayList<LeafQueue>());


        _skuId = null;
        // Reset after dispose set it, so a worker still asleep from a previous run keeps going;
        // StartASyncOperation then sees it alive and starts no second one.
        _isForceThreadStop = false;

        if (_activity == null) {
            _activity = UnityPlayer.currentActivity;
        }

        // Without an activity, setup stops here: no client is built, _isInitialize stays false and
        // no setup callback fires.
        if (_activity == null) {
            IAPUtil.LogError("!!!! activity is null. Do not Purchase Activity. !!!!");
            return;
        }

        // Set before building so that a worker already running does not try to rebuild the client
        // while this first connection is pending.
        _doingCreateBillingClient = true;
        // Pending purchases are enabled, so purchases can arrive in a state other than PURCHASED;
        // onGetTransactionJson skips those.
        _billingClient = BillingClient.newBuilder(_activity).setListener(_leafPurchaseUpdateListener).enablePendingPurchases().build();
        _billingClient.startConnection(_leafConnectionListener);

        // The worker idles until onStartConnectionCallback sets _isInitialize.
        StartASyncOperation();
    }

    /**
     * Restarts the worker if it has died and queues a ResumeQueue; before initialization, it does
     * nothing.
     */
    public void ResumeIap() {
        IAPUtil.Log("[ResumeIap] _isInitialize == " + _isInitialize);
        if (_isInitialize == true) {
            StartASyncOperation();

            if (_callbackQueues != null) {
                ResumeQueue callback = new ResumeQueue(this);
                _callbackQueues.add(callback);
            }
        }
    }

    /**
     * Stored for Security.verifyPurchase in onGetTransactionJson; Initialize and dispose leave it
     * unchanged.
     */
    public void SetPublicKey(String value) {
        _publicSecurityKey = value;
    }

    /**
     * Replacing IAPParam drops the callback names given to Initialize, and nulling the queue makes
     * later ResumeIap calls skip queueing; the worker exits after its current sleep.
     */
    public void dispose() {
        if (_billingClient != null) {
            _billingClient.endConnection();
            _billingClient = null;
        }

        _iapParam = new IAPParam();
        _activity = null;

        _skuId = null;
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

    /**
     * Drops the client without building another; on its next pass the worker sees a null client
     * and calls onRestartConnection, provided _isInitialize is still true.
     */
    public void onBillingServiceDisconnected() {
        IAPUtil.Log("onBillingServiceDisconnected. retry startConnection");

        // Cleared so that the worker is no longer held off and can start the rebuild.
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


    /**
     * Acknowledges the purchase token, and the outcome goes to the acknowledge listener.
     */
    public void onDoAcknowledge(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        _billingClient.acknowledgePurchase(acknowledgePurchaseParams, _leafAcknowledgePurchaseListener);
    }

    /**
     * Opens the purchase screen on _activity; the returned result is only logged, and the purchase
     * outcome arrives later through the PurchasesUpdatedListener set when the client was built.
     */
    public void onDoLaunchBillingFlow(BillingFlowParams billingFlowParams) {
        BillingResult billingResult = _billingClient.launchBillingFlow(_activity, billingFlowParams);

        IAPUtil.PrintBillingResult("onDoLaunchBillingFlow finish", billingResult);
    }

    /**
     * Serializes purchases into {"purchases":[...]} for onPurchaseCheck and saves each entry
     * locally by token for onGetTransactionJson; a null or empty list, or any exception, reports
     * an empty string instead.
     */
    public void onDoPurchases(BillingResult billingResult, List<Purchase> purchases) {
        String response = "";
        String orderId = "", purchaseToken = "", signature = "", originalJson = "", productId = "", uniqId = "";
        int purchaseState = 0;

        try {
            if (purchases != null && purchases.size() > 0) {
                JSONObject jsonResult = new JSONObject();
                JSONArray jsonValues = new JSONArray();
                jsonResult.put("purchases", jsonValues);

                // The index keeps the position in the incoming list, so skipped null entries leave
                // gaps.
                for (int i = 0; i < purchases.size(); ++i) {
                    Purchase purchase = purchases.get(i);
                    if (purchase == null) {
                        continue;
                    }

                    IAPUtil.Log("onDoPurchases[" + i + "]  purchase == " + purchase.toString());

                    JSONObject data = new JSONObject();
                    orderId = purchase.getOrderId();
                    uniqId = "";
                    purchaseToken = purchase.getPurchaseToken();
                    purchaseState = purchase.getPurchaseState(); //1 is PURCHASED
                    boolean isAcknowledge = purchase.isAcknowledged();
                    signature = purchase.getSignature();
                    originalJson = purchase.getOriginalJson();
                    productId = "";
                    // Only the first SKU is kept, and a purchase with none gets an empty
                    // productId.
                    if (purchase.getSkus() != null && purchase.getSkus().size() > 0) {
                        productId = purchase.getSkus().get(0);
                    }

                    data.put("index", i);
                    data.put("orderId", orderId);
                    data.put("uniqId", uniqId);
                    data.put("productId", productId);
                    data.put("purchaseToken", purchaseToken);
                    data.put("purchaseState", purchaseState);
                    data.put("isAcknowledge", isAcknowledge);
                    data.put("signature", signature);
                    data.put("originalJson", originalJson);

                    // Entries are saved one by one, so an exception later in the loop leaves
                    // earlier entries stored even though the callback then receives an empty
                    // string.
                    LocalSave.SavePurchaseJson(_activity, data);
                    jsonValues.put(data);
                }

                response = jsonResult.toString();

                _iapParam.onPurchaseCheck(billingResult, response);
            } else {
                //No item
                _iapParam.onPurchaseCheck(billingResult, "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            _iapParam.onPurchaseCheck(billingResult, "");
        }
    }

    public void onError(BillingResult billingResult) {
        IAPUtil.Error(billingResult);

        _iapParam.onError(billingResult);
    }

    /**
     * Splits on commas without trimming, so "a, b" queries "a" and " b".
     */
    public void onGetProductDataListBySkuIds(String productIds) {
        try {
            String[] splitData = productIds.split(",");
            List<String> skuList = new ArrayList<>();
            for (String skuId : splitData) {
                skuList.add(skuId);
            }

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            _billingClient.querySkuDetailsAsync(params, _leafProductItemListResponseListener);
        } catch (Exception e) {
            e.printStackTrace();

            // On failure, such as a null id string or no client, the game gets an OK response code
            // with an empty list.
            BillingResult billingResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK)
                    .setDebugMessage("")
                    .build();
            _iapParam.onUpdatedProductList(billingResult, "");
        }
    }

    /**
     * Returns URL-encoded JSON with data, signature and product_id for a stored purchase, or null
     * when no record exists, the state is not PURCHASED, verification fails or a field is missing.
     */
    public String onGetTransactionJson(String purchaseToken) {
        String transactionJson = null;
        JSONObject receipt = LocalSave.GetPurchaseJsonByPurchaseToken(_activity, purchaseToken);
        if (receipt != null) {
            JSONObject transaction = new JSONObject();
            try {
                String productId = receipt.getString("productId");
                String originalData = receipt.getString("originalJson");
                String signature = receipt.getString("signature");

                if (receipt.getInt("purchaseState") == Purchase.PurchaseState.PURCHASED) {

                    // Verification uses the stored originalJson and signature as they are, and
                    // they are Base64-encoded only after it passes.
                    boolean verifyPurchase = Security.verifyPurchase(_publicSecurityKey, originalData, signature);
                    if (verifyPurchase) {
                        IAPUtil.Log("[after] onGetTransactionJson originalJson == " + originalData);
                        IAPUtil.Log("[after] onGetTransactionJson signature == " + signature);

                        byte[] bytesData = originalData.getBytes();
                        // The signature text is Base64-encoded again as bytes in the default
                        // charset, not decoded.
                        byte[] bytesSignature = signature.getBytes();

                        String data = Base64.encode(bytesData);
                        String encodedSignature = Base64.encode(bytesSignature);

                        transaction.put("data", data);
                        transaction.put("signature", encodedSignature);
                        transaction.put("product_id", productId);
                        transactionJson = URLEncoder.encode(transaction.toString(), "UTF-8");

                    } else {
                        IAPUtil.LogError("onGetTransactionJson Verify Failed. please Check Signature.");
                    }
                } else {
                    IAPUtil.Log("!!!!onGetTransactionJson isPending. productId == " + productId + " , purchaseToken == " + purchaseToken);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return transactionJson;
    }


    /**
     * The local record is removed before consumption is requested, so onGetTransactionJson returns
     * null for this token from now on, even if consumption then fails.
     */
    public void onPurchaseConsume(final String purchaseToken) {
        LocalSave.DeleteByPurchaseToken(_activity, purchaseToken);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        _billingClient.consumeAsync(consumeParams, _leafConsumeResponseListener);
    }

    /**
     * Reports _skuId, the last product passed to BuyProduct, rather than a value taken from the
     * purchase.
     */
    public void onPurchaseFailed(BillingResult billingResult, String orderId) {
        _iapParam.onPurchaseFailure(billingResult, _skuId, "", orderId);
    }

    public void onPurchaseSuccess(BillingResult billingResult, String orderId) {
        _iapParam.onPurchaseSuccess(billingResult, _skuId, "", orderId);
    }

    /**
     * Asks for owned INAPP purchases and does nothing when the client is missing or not ready;
     * results go to the purchases listener.
     */
    public void onQueryPurchaseAsync() {
        try {
            if (_billingClient != null && _billingClient.isReady()) {
                _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, _leafPurchasesResponseListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the rebuild flag whatever the result; if the connection failed, the worker finds the
     * client not ready and rebuilds again on a later pass.
     */
    public void onReStartConnectionCallback(BillingResult billingResult) {
        IAPUtil.PrintBillingResult("onStartConnectionCallback .", billingResult);
        _doingCreateBillingClient = false;
    }

    /**
     * Runs on the worker thread and replaces the client with a fresh one connected through the
     * reconnection listener.
     */
    public void onRestartConnection() {
        IAPUtil.Log("!!!! onRestartConnection !!!!");
        _doingCreateBillingClient = true;

        if (_activity == null) {
            _activity = UnityPlayer.currentActivity;
        }

        // With no activity, this returns while _doingCreateBillingClient is still true, so the
        // worker keeps waiting.
        if (_activity == null) {
            IAPUtil.LogError("!!!! activity is null. Do not Purchase Activity. !!!!");
            return;
        }

        if (_billingClient != null) {
            _billingClient.endConnection();
            _billingClient = null;
        }

        _billingClient = BillingClient.newBuilder(_activity).setListener(_leafPurchaseUpdateListener).enablePendingPurchases().build();
        _billingClient.startConnection(_leafReConnectionListener);
    }

    /**
     * On OK, it marks setup done, lets the worker run, notifies the game and checks owned
     * purchases. Otherwise it only reports failure, leaving _isInitialize false and
     * _doingCreateBillingClient set, so the worker stays idle.
     */
    public void onStartConnectionCallback(BillingResult billingResult) {
        IAPUtil.PrintBillingResult("onStartConnectionCallback .", billingResult);

        if (IAPUtil.IsResponseCodeOK(billingResult)) {
            _isInitialize = true;
            _doingCreateBillingClient = false;

            _iapParam.onSetupFinished(billingResult);
            onQueryPurchaseAsync();

        } else {
            _iapParam.onSetupFailed(billingResult);
        }
    }
}
