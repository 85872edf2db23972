/*
 * Wraps the Play Billing client for a Unity game. Each public entry point (service check,
 * pending-purchase consumption, product metadata query, purchase) builds a fresh BillingClient
 * into the shared mBillingClient field, connects, and runs one asynchronous request. It reports
 * the outcome to Unity through SDKProxyHelper or UnitySendMessage, then calls destroy to end the
 * connection and null the field. All flows share that one client field and currProductID, so a
 * flow should finish before another starts. A purchase runs from startQuery_Purchase through
 * initiatePurchaseFlow to the Play purchase screen, and its result comes back through
 * handle_onPurchasesUpdated, which verifies, consumes and reports it.
 */
package com.zenbeno.unitysdk.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.TaiyouSetting;
import com.zenbeno.unitysdk.utils.Trace;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    /**
     * Prefix added to log lines so messages from this helper can be told apart under the shared
     * log tag.
     */
    private static final String ClassLogTitle = BillingHelper.class.getSimpleName() + " - ";

    /**
     * Set when a purchase starts and read when the purchase result JSON is built; destroy resets
     * it to an empty string, so it only holds the product between a purchase start and its
     * release.
     */
    private String currProductID = "";
    // set public key of Google Play's "Licensing & in-app billing" setting, you can see it at
    // Google Play's developer console.
    String mSignatureBase64;
    /**
     * Used both to build every BillingClient and as the host activity passed to launchBillingFlow.
     */
    Activity mActivity;
    /**
     * The three setup listeners are kept in fields, and each one is replaced whenever its flow
     * starts again.
     */
    private BillingClientStateListener mSetupListenerCheckConsume;
    private BillingClientStateListener mSetupListenerPurchase;
    private BillingClientStateListener mSetupListenerGetProduct;

    // The helper object
    private BillingClient mBillingClient;
    /**
     * Routes purchase results from the client built by startQuery_Purchase into
     * handle_onPurchasesUpdated.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * Overwritten on every purchase in the consume loop; each consumePuchase call still receives
     * the instance built for its own purchase, because it is passed as an argument.
     */
    private ConsumeResponseListener onConsume_whenInit;
    /**
     * Rebuilt for each verified purchase in handle_onPurchasesUpdated; it reports success or
     * schedules one retry.
     */
    private ConsumeResponseListener onConsume_finishBilling;
    /**
     * Name of the Unity GameObject that receives the ReStoring message for each restored purchase.
     */
    private String unityObject_forIAP;

    /**
     * Leaves mSignatureBase64 unset, so this helper suits only flows that never check a signature:
     * checkBillingService and startQueryProduct. The static SDK_IAP_OBJ is shared, so the most
     * recently built helper decides which GameObject it names.
     */
    public BillingHelper(Activity activity, String gameObject) {
        mActivity = activity;
        unityObject_forIAP = gameObject;
        SDKProxyHelper.SDK_IAP_OBJ = gameObject;
    }

    /**
     * Use this constructor for the purchase and consume flows, because verifyValidSignature reads
     * mSignatureBase64 for every PURCHASED purchase.
     */
    public BillingHelper(Activity context, String signature, String gameObject) {
        mActivity = context;
        mSignatureBase64 = signature;
        unityObject_forIAP = gameObject;
        SDKProxyHelper.SDK_IAP_OBJ = gameObject;

        Log.d("TaiyouSDK", ClassLogTitle + "created");
    }

    /**
     * 檢查google play服務是否有效
     */
    public void checkBillingService() {
        // new a client for check service
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                    }
                })
                .build();

        // The client built above exists only to test the connection; its purchase listener ignores
        // updates, and the client is released in both callbacks.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String resultMsg = billingResult.getDebugMessage();
                // The connection is ended before Unity hears the state, so the check leaves no
                // client open, whatever the result.
                Log.d("TaiyouSDK", "onBillingSetupFinished: code=" + billingResult.getResponseCode() + ", msg=" + resultMsg);
                //check service is active to release it
                destroy();

                //notify unity billing service state
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SDKProxyHelper.instance().notifyUnityBillingState(true, "");
                } else {
                    SDKProxyHelper.instance().notifyUnityBillingState(false, resultMsg);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", "onBillingServiceDisconnected");
                // A dropped connection is reported to Unity as unavailable, with the fixed message
                // as the reason.
                SDKProxyHelper.instance().notifyUnityBillingState(false, "onBillingServiceDisconnected");

                //check service is active to release it
                destroy();
            }
        });

    }

    /**
     * 依據未結帳商品憑證，進行結帳動作
     */
    public void startCheck_Consume() {
        // Flow: connect, then queryNotConsume lists owned in-app purchases, then
        // startConsumeInCompletePurchase verifies and consumes each one, sending a ReStoring
        // message per success. Setup failure only releases the client, and Unity is told nothing.
        Log.d("TaiyouSDK", ClassLogTitle + "Creating Billing client for consume purchase");
        //new a client
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        Log.i("TaiyouSDK", ClassLogTitle + "startCheck_Consume: onPurchasesUpdated, BillingResult=" + billingResult.getDebugMessage());
                    }
                })
                .enablePendingPurchases()
                .build();

        //set listener which would be executed after play service connection
        mSetupListenerCheckConsume = new BillingClientStateListener() {
            // On any non-OK setup code the client is released and no query runs.
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing setup finished(Check and Consume). Response code: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // IAB is fully set up
                    queryNotConsume();
                } else {
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing service disconnected.");

                //check service is active to release it
                destroy();
            }
        };

        //start connect
        mBillingClient.startConnection(mSetupListenerCheckConsume);
    }

    /**
     * Query Product Metadata.
     * 傳回siku product對應到google playproduct的相關資訊:
     * localizedTitle
     * localizedDescription
     * isoCurrencyCode
     * localizedPrice
     * localizedPriceAndSymbol
     */
    public void startQueryProduct(List<String> productList) {

        // Reports product metadata to Unity as one JSON object keyed by SKU, or reports failure
        // with a reason string; every path in the setup callback ends by releasing the client.
        Log.d("TaiyouSDK", ClassLogTitle + "Creating Billing client for querying sku");
        //new a client
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        Log.i("TaiyouSDK", ClassLogTitle + "startQueryProduct: onPurchasesUpdated, BillingResult=" + billingResult.getDebugMessage());
                    }
                })
                .enablePendingPurchases()
                .build();

        //params
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // The list is used as given, and only the INAPP type is queried, so subscription SKUs in
        // the list come back with no details.
        params.setSkusList(productList).setType(BillingClient.SkuType.INAPP);

        //set listener which would be executed after play service connection
        mSetupListenerGetProduct = new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing setup finished(Query product). Response code: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // IAB is fully set up
                    Log.i("TaiyouSDK", ClassLogTitle + "IAB Setup successful. Querying inventory.");

                    //Query product metadata
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> productList) {
                                    // Each returned SkuDetails becomes one entry; an OK response
                                    // with an empty list still reports success, with "{}" as the
                                    // payload.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.i("TaiyouSDK", ClassLogTitle + "Query inventory was successful.");
                                        JSONObject productJson = new JSONObject();
                                        // No details returned: release without notifying
                                        if (productList == null) {
                                            destroy();
                                            return;
                                        }
                                        // Null entries in the returned list are skipped instead of
                                        // failing the whole query.
                                        for (SkuDetails product : productList) {
                                            if (product != null) {
                                                try {
                                                    JSONObject productMetadata = new JSONObject();
                                                    productMetadata.put("localizedTitle", product.getTitle());
                                                    productMetadata.put("localizedDescription", product.getDescription());
                                                    productMetadata.put("isoCurrencyCode", product.getPriceCurrencyCode());
                                                    // The fraction is kept: 1990000 micros gives
                                                    // "1.99" and 30000000 gives "30". The exact
                                                    // formatted price is in localizedPriceAndSymbol.
                                                    productMetadata.put("localizedPrice", BigDecimal.valueOf(product.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
                                                    productMetadata.put("localizedPriceAndSymbol", product.getPrice());

                                                    // Keyed by SKU, so a SKU returned twice keeps only
                                                    // its last metadata object, because JSONObject.put
                                                    // replaces the value.
                                                    productJson.put(product.getSku(), productMetadata);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    // A JSON failure on any product stops the loop and
                                                    // reports failure, so Unity never gets a partial
                                                    // list.
                                                    SDKProxyHelper.instance().notifyUnityProductMetadata(false, "skuDetails to json failed");
                                                    return;
                                                }
                                            }
                                        }
                                        // Success sends the whole object as a string, for example
                                        // {"sku_a":{"localizedTitle":...,"localizedPrice":"1.99",...}}.
                                        SDKProxyHelper.instance().notifyUnityProductMetadata(true, productJson.toString());
                                    } else {
                                        SDKProxyHelper.instance().notifyUnityProductMetadata(false, "querySkuDetailsAsync failed, msg: " + billingResult.getDebugMessage());
                                    }
                                    //check service is active to release it
                                    destroy();
                                }
                            }
                    );

                } else {
                    // A setup failure is reported with the client's debug message appended.
                    SDKProxyHelper.instance().notifyUnityProductMetadata(false, "IAB Setup failed. " + billingResult.getDebugMessage());
                    //check service is active to release it
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing service disconnected.");
                SDKProxyHelper.instance().notifyUnityProductMetadata(false, "Billing service disconnected.");;
                //check service is active to release it
                destroy();
            }
        };

        //start connect
        mBillingClient.startConnection(mSetupListenerGetProduct);
    }

    /**
     * Purchase IAP.
     */
    public void startQuery_Purchase(String productID, final String userID) {
        // Flow: store the product ID, build a client whose purchase listener feeds
        // handle_onPurchasesUpdated, connect, then query details and launch the purchase screen.
        // Every failure before the screen opens is reported as an IAP failure, and the client is
        // released.
        Log.d("TaiyouSDK", ClassLogTitle + "Creating Billing client for purchase");
        //set current product ID
        currProductID = productID;

        //new a client
        mPurchasesUpdatedListener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated resultCode: " + billingResult.getResponseCode());
                handle_onPurchasesUpdated(billingResult, list);
            }
        };
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        //set listener which would be executed after play service connection
        mSetupListenerPurchase = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing setup finished(Purchase). Response code: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // IAB is fully set up
                    Log.i("TaiyouSDK", ClassLogTitle + "IAB Setup successful. Querying inventory.");
                    // Reads currProductID instead of the productID parameter, which holds the same
                    // value unless another call changed the field before setup finished.
                    initiatePurchaseFlow(currProductID, userID, BillingClient.SkuType.INAPP);
                } else {
                    // The response code is appended to the code string; a setup response of 3
                    // gives "E1107_3".
                    SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1107_" +billingResult.getResponseCode());
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // Disconnection is reported with the bare code string, with no response code
                // added.
                Log.d("TaiyouSDK", ClassLogTitle + "Billing service disconnected.");
                //notify Unity
                SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1107");
                //check service is active to release it
                destroy();
            }
        };

        //start connect
        mBillingClient.startConnection(mSetupListenerPurchase);
    }

    /**
     * queryNotConsume when initialize
     */
    private void queryNotConsume() {
        // Runs only from the consume-check setup callback, so the client is connected; only INAPP
        // purchases are listed.
        Log.i("TaiyouSDK", ClassLogTitle + "queryNotConsume when initialize");
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The list goes straight to the consume loop, which handles a null
                            // list by releasing the client.
                            startConsumeInCompletePurchase(purchases);
                        } else {
                            Log.w("TaiyouSDK", ClassLogTitle + "queryPurchasesAsync get an error response code: " + billingResult.getResponseCode());
                            destroy();
                        }
                    }
                });
    }

    /**
     * 使用者購買之後的結帳動作
     */
    private void startConsumeInCompletePurchase(List<Purchase> purchases) {
        // Guards against destroy having run, for example from another flow, between the query and
        // its response.
        if (mBillingClient == null) {
            Log.w("TaiyouSDK", ClassLogTitle + "Billing client was null - quitting");
            destroy();
            return;
        }

        if (purchases == null) {
            Log.w("TaiyouSDK", ClassLogTitle + "purchases was null");
            destroy();
            return;
        }

        boolean doConsume = false;
        Log.i("TaiyouSDK", ClassLogTitle + "Consume when initial check, purchases.size()=" + purchases.size());
        for (int j = 0; j < purchases.size(); j++) {
            final Purchase eachPurchase = purchases.get(j);
            // Only PURCHASED entries are consumed; PENDING and other states are left for a later
            // check.
            if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // A purchase whose signature fails verification is left unconsumed and produces no
                // ReStoring message.
                if (!verifyValidSignature(eachPurchase.getOriginalJson(),
                        eachPurchase.getSignature())) {
                    Log.i("TaiyouSDK", ClassLogTitle + "Got a purchase but signature is bad. Skipping...");
                    continue;
                }
                doConsume = true;
                //new a consume listener
                final int finalJ = j;
                onConsume_whenInit = new ConsumeResponseListener() {
                    public void onConsumeResponse(BillingResult billingResult, String itemToken) {
                        int result = billingResult.getResponseCode();
                        if (TaiyouSetting.isTestMode()) {
                            Log.d("TaiyouSDK", ClassLogTitle + "Consumption finished. result: " + result);
                        }
                        boolean success = (result == BillingClient.BillingResponseCode.OK);
                        if (success == true) {
                            //Send ReStoring Message to Unity
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // Same fields as getIAPResultJson except productID, and the token
                                // comes from the consume callback instead of from the Purchase.
                                jsonObject.put("googlePlaySignatureData", eachPurchase.getOriginalJson());
                                jsonObject.put("googlePlaySignature", eachPurchase.getSignature());
                                jsonObject.put("googlePlayToken", itemToken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Sent once for each successfully consumed purchase, so Unity can
                            // grant items that were bought earlier but never finished.
                            UnityPlayer.UnitySendMessage(unityObject_forIAP, "ReStoring", jsonObject.toString());
                            //success
                            Log.d("TaiyouSDK", ClassLogTitle + "Consumption successful. Provisioning.");
                        } else {
                            Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: Consume failed and retry again, code=" + result + ", msg=" + billingResult.getDebugMessage());
                        }

                        if (finalJ == purchases.size() - 1) {
                            destroy();
                        }
                    }
                };

                //consume
                consumePuchase(eachPurchase, onConsume_whenInit, false);
            }
        }
        //nothing needed consuming, finish the check
        if (doConsume == false) {
            // When no purchase passed the state and signature checks, no consume callback will
            // run, so the client is released here.
            destroy();
        }
    }

    /**
     * 傳入購買憑證，結帳/消耗商品
     */
    private void consumePuchase(final Purchase purchase, final ConsumeResponseListener mConsumeListener, boolean managedQuery) {
        // managedQuery decides whether a failed reconnect reports to Unity: true adds a failure
        // runnable that sends "E1113" and releases, while false passes null, so only
        // startServiceConnection's own destroy runs.
        Log.i("TaiyouSDK", ClassLogTitle + "consumePuchase");

        //consume params
        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Consumes at once if the client is connected, otherwise after a reconnect of the same
        // client.
        executeServiceRequest(
                new Runnable() {
                    @Override
                    public void run() {
                        mBillingClient.consumeAsync(consumeParams, mConsumeListener);
                    }
                },
                managedQuery ? new Runnable() {
                    @Override
                    public void run() {
                        // Runs only for managed consumes whose reconnection setup returned a
                        // non-OK code.
                        Log.i("TaiyouSDK", ClassLogTitle + "consumePuchase, consumption error: BillingClient Service is not ready.");
                        SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113");
                        destroy();

                    }
                } : null);
    }

    /**
     * 若連線就緒則立即執行動作，否則先重新連線再執行
     * @param runnable 連線就緒時執行的動作
     */
    private void executeServiceRequest(Runnable runnable, Runnable reInit) {
        // The request runs synchronously on the caller's thread when the client is ready;
        // otherwise the same client is reconnected and the request runs from the setup callback.
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // reInit may be null, and startServiceConnection checks for it before running it.
            startServiceConnection(runnable, reInit);
        }
    }

    /**
     * 處理使用者點選購買按鈕後的回傳
     * @param list
     */
    private void handle_onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        //process purchase result
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            // Only an OK response with a non-null list reaches this loop; an OK response with a
            // null list falls to the last branch and reports "E1113_0", since OK is 0.
            Log.i("TaiyouSDK", ClassLogTitle + "purchaseList size:" + list.size());
            //run all purchase list
            for (final Purchase eachPurchase : list) {
                //a.檢查回應中的sign是否正確
                //find correct data
                if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A bad signature reports failure and releases the client, then the loop moves
                    // on to any remaining purchases.
                    if (!verifyValidSignature(eachPurchase.getOriginalJson(),
                            eachPurchase.getSignature())) {
                        // Wrong signature: notify failure and release
                        Log.i("TaiyouSDK", ClassLogTitle + "Got a purchase but signature is bad. Skipping...");
                        SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113");
                        destroy();
                        continue;
                    }
                    // Verified purchases are consumed before Unity is told of success, so a
                    // success report always follows a completed consume.
                    Log.i("TaiyouSDK", ClassLogTitle + "Got a verified purchase");

                    //b.消滅帳目
                    //new a consume listener
                    onConsume_finishBilling = new ConsumeResponseListener() {
                        // Consume success sends the receipt JSON and releases the client; a
                        // failure tries once more with a listener that releases the client
                        // whatever the outcome.
                        public void onConsumeResponse(BillingResult billingResult, String itemToken) {
                            int result = billingResult.getResponseCode();
                            if (TaiyouSetting.isTestMode()) {
                                Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: result: " + result);
                            }
                            boolean success = (result == BillingClient.BillingResponseCode.OK);
                            if (success == true) {
                                Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: Consume successfully.");
                                // currProductID is still set here because destroy has not yet run
                                // for this purchase.
                                SDKProxyHelper.instance().notifyUnityIAPResult(true, getIAPResultJson(eachPurchase, currProductID));
                                destroy();
                            } else {
                                Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: Consume failed and retry again, code=" + result + ", msg=" + billingResult.getDebugMessage());
                                // The retry listener reports success with the same receipt JSON,
                                // or failure with "E1113", and then releases.
                                ConsumeResponseListener onConsume_tryAgain = new ConsumeResponseListener() {
                                    public void onConsumeResponse(BillingResult billingResult, String itemToken) {
                                        int result = billingResult.getResponseCode();
                                        Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse try again: code=" + result + ", Msg=" + billingResult.getDebugMessage());
                                        boolean success = (result == BillingClient.BillingResponseCode.OK);
                                        if (success == true) {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(true, getIAPResultJson(eachPurchase, currProductID));
                                        } else {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113");
                                        }
                                        destroy();
                                    }
                                };
                                // The retry is managed, so a failed reconnect also reports "E1113"
                                // to Unity.
                                consumePuchase(eachPurchase, onConsume_tryAgain, true);
                            }
                        }
                    };

                    Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated: consume and notify after purchasing");
                    // The first consume is unmanaged, so a failed reconnect reports nothing from
                    // here.
                    consumePuchase(eachPurchase, onConsume_finishBilling, false);
                } else if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Pending purchases get no report and no release, so the client stays
                    // connected; a later state change would arrive through the same purchase
                    // listener.
                    Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated: Purchase is pending");
                } else {
                    Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated: Purchase failed, state=" + eachPurchase.getPurchaseState());
                    // The purchase state number is appended; UNSPECIFIED_STATE, which is 0, gives
                    // "E1113_0".
                    SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113_" + eachPurchase.getPurchaseState());
                    destroy();
                }
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated() user canceled, msg: " + billingResult.getDebugMessage());
            // Cancellation has its own code, so Unity can tell it apart from errors.
            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1101");
            destroy();
        } else {
            // Handle any other error codes.
            Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated() get error msg: " + billingResult.getDebugMessage());
            // Any other response code is appended; a response of 7 gives "E1113_7".
            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113_"+billingResult.getResponseCode());
            destroy();
        }

    }

    /**
     * 向 Google Play 啟動購買流程
     */
    private void initiatePurchaseFlow(String skuId, String accountID,
                                      final @BillingClient.SkuType String billingType) {
        // query billing type and id
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // A single-item list, so the details query asks only for the product being bought.
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(skuId);
        params.setSkusList(skuList).setType(billingType);
        // The purchase screen opens only after details are returned, because BillingFlowParams
        // needs the SkuDetails object.
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A null list and an empty list are treated alike, as an unknown product.
                    if (list != null && !list.isEmpty()) {
                        // Each returned detail gets its own launch, and each launch goes through
                        // executeServiceRequest in case the client dropped between the query and
                        // the launch.
                        for (final SkuDetails eachSkuDetails : list) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The user ID is attached as the account ID so the purchase
                                    // carries it back in its data.
                                    BillingFlowParams params = BillingFlowParams.newBuilder()
                                            .setSkuDetails(eachSkuDetails).setObfuscatedAccountId(accountID).build();
                                    Log.d("TaiyouSDK", ClassLogTitle + "initiatePurchaseFlow");
                                    // The purchase outcome is not returned here; it arrives later
                                    // through mPurchasesUpdatedListener.
                                    mBillingClient.launchBillingFlow(mActivity, params);
                                }
                            };
                            Runnable reInit = new Runnable() {
                                @Override
                                public void run() {
                                    // Runs when the reconnect before the launch fails;
                                    // startServiceConnection then also calls destroy.
                                    SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1107");
                                    destroy();
                                }
                            };
                            executeServiceRequest(runnable, reInit);
                        }
                    } else {
                        // no sku details returned
                        Log.d("TaiyouSDK", ClassLogTitle + "querySkuDetailsAsync, skuDetailsList is null");
                        // Reported when the query succeeded but returned no details for the
                        // product.
                        SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1110");
                        destroy();
                    }
                } else {
                    Log.i("TaiyouSDK", ClassLogTitle + "querySkuDetailsAsync resultCode: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                    // A failed details query appends its response code, for example "E1110_3".
                    SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1110_"+billingResult.getResponseCode());
                    destroy();
                }
            }
        });
    }

    /**
     * 如果 IAB helper 無法使用，則啟動重新連接流程。
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFailed) {
        // Reconnects the existing client instead of building a new one, so the caller's purchase
        // listener stays attached. On success only executeOnSuccess runs; on failure
        // executeOnFailed runs first, then the client is released. Null runnables are skipped.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d("TaiyouSDK", ClassLogTitle + "Setup finished. Response code: " + responseCode + ", msg: " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if (executeOnFailed != null) {
                        executeOnFailed.run();
                    }
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection here is only logged: neither runnable runs and the client is not
                // released.
                Log.i("TaiyouSDK", ClassLogTitle + "Init failed, Billing Service Disconnected, The BillingClient is not ready");
            }
        });
    }

    /**
     * check is support subscriptions
     */
    public boolean areSubscriptionsSupported() {
        // Synchronous and uses the current client, so it is only valid while a flow holds a built
        // client, between its start and destroy.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("TaiyouSDK", ClassLogTitle + "areSubscriptionsSupported() got an error response: " + responseCode + ", message: " + billingResult.getDebugMessage());
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * asign public key for check purchas signature data
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Refuse to run with the placeholder public key
        if (mSignatureBase64.contains("CONSTRUCT_YOUR")) {
            // The exception is unchecked, so it leaves the billing callback that asked for
            // verification instead of returning false.
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // Returns whatever Security.verifyPurchase decides, using the key given to the
            // three-argument constructor.
            return Security.verifyPurchase(mSignatureBase64, signedData, signature);
        } catch (IOException e) {
            // A key-decoding failure counts as a failed verification, so the purchase is treated
            // like one with a bad signature.
            Log.e("TaiyouSDK", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * 釋放 IAB helper.
     */
    public void destroy() {
        // Called at the end of every flow; a second call finds the field null and only clears
        // currProductID.
        Log.d("TaiyouSDK", ClassLogTitle + "Destroying the manager.");
        currProductID = "";
        if (mBillingClient != null) {
            // endConnection runs only on a ready client, and the field is nulled either way, so
            // callbacks that arrive later find no client.
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
            }
            Log.d("TaiyouSDK", ClassLogTitle + "BillingClient has been clear");
            mBillingClient = null;
        }
    }

    /**
     * 整理IAP結果資料
     */
    public String getIAPResultJson(Purchase purchase, String iapID) {
        // Builds the receipt sent to Unity after a consume; on a JSON error it returns an empty
        // string instead of throwing.
        JSONObject jsonObject = new JSONObject();
        try {
            // iapID is the product that was requested, passed in by the caller, not a value read
            // from the purchase.
            jsonObject.put("productID", iapID);
            jsonObject.put("googlePlaySignatureData", purchase.getOriginalJson());
            jsonObject.put("googlePlaySignature", purchase.getSignature());
            jsonObject.put("googlePlayToken", purchase.getPurchaseToken());
        } catch (JSONException ex) {
            Trace.printStackTrace(ex);
            return "";
        }
        return jsonObject.toString();
    }
}
