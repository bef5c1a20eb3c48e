/*
 * Connects native code to the billing library's IAP API: each call posts work to the UI thread of
 * a stored activity, invokes an IAP operation with a listener, and reports the listener's outcome
 * back through native callbacks. Purchase results travel as JSON array strings, SKU lookups as one
 * call per item followed by OnLookUpResult, and consumption and anti-fraud results as a code and
 * message. Every method except ConsumeItems first stores its activity in ms_context, so
 * ConsumeItems relies on an earlier call having done so.
 */
package com.zalvovan.enngb;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanSIAP
{
    /**
     * Shared by all methods; while null, _RunOnUiThread silently skips the work and no native
     * callback is made.
     */
    private static Activity ms_context              = null;
    private static String   TAG                     = "NEO-ZALVOVAN-S-IAP";

    /**
     * Result-type tags sent as the second argument of OnLookUpResult so native code can tell which
     * lookup finished.
     */
    public static int       RESULT_TYPE_SKULIST                 = 0;    /* Mobile SKU 조회 */
    public static int       RESULT_TYPE_SUBSCRIPTION_STATUS     = 1;    /* 구독 정보 조회 */
    public static int       RESULT_TYPE_RESTORE_SUBSCRIPTION    = 2;    /* 구독 복원 */

    private static void _RunOnUiThread(Runnable runnable)
    {
        if (ms_context != null) ms_context.runOnUiThread(runnable);
    }

    // 상점 정보 조회 api (미체결 결제 반환)
    public static void GetRemainTransactions(Context context)
    {
        // Throws ClassCastException if the context is not an Activity.
        ms_context = (Activity)context;

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                IAP.getRemainTransactions(new OnGetRemainTransactionsListener()
                {
                    @Override
                    public void onGetRemainTransactions(IAPResult result, List<Purchase> purchaseList)
                    {
                        // Failure, a null list and an empty list are all reported as an empty
                        // string, so this value alone does not tell native code whether nothing is
                        // pending or the call failed.
                        if (result.isSuccess() && purchaseList != null && purchaseList.size() > 0)
                        {
                            JSONArray       purchaseJAll = new JSONArray();

                            for (Purchase item : purchaseList)
                            {
                                // A purchase whose JSON cannot be parsed is skipped after its
                                // stack trace is printed: with three purchases and one bad one,
                                // the array sent holds two objects.
                                try
                                {
                                    JSONObject purchaseJson = new JSONObject(item.toJSONString());
                                    purchaseJAll.put(purchaseJson);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            OnGetRemainTransactions(purchaseJAll.toString());
                        }
                        else
                        {
                            OnGetRemainTransactions("");
                        }
                    }
                });
            }
        });
    }

    // 구매하기 팝업 api
    public static void Purchase(Activity context, final String initializeResponse)
    {
        ms_context = context;

        Log.e(TAG, "ZalvovanSIAP.Purchase : " + initializeResponse);

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Parses the server's initialize response; a nonzero result logs the error code
                // and returns without calling OnPurchase, so native code gets no answer in that
                // case.
                final PurchaseData purchaseData = new PurchaseData(initializeResponse);
                if (purchaseData.getResult() != 0)
                {
                    Log.e(TAG, "Server: Failed to call 'Initialize' API to IAP server." + "(Error code : " + purchaseData.getResult() + ")");
                    return;
                }

                IAP.purchase(purchaseData, new OnPurchaseListener()
                {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase)
                    {
                        // On success the single purchase is wrapped in a one-element JSON array;
                        // if its JSON fails to parse, the empty array "[]" is still sent with
                        // isSuccess true. Failures send an empty string along with the library's
                        // code, detail code and message.
                        if (result.isSuccess()==true && purchase!= null)
                        {
                            JSONArray purchaseJAll = new JSONArray();

                            try
                            {
                                JSONObject purchaseJson = new JSONObject(purchase.toJSONString());
                                purchaseJAll.put(purchaseJson);
                            }
                            catch (JSONException e) { }

                            OnPurchase(result.getResponse(), result.getDetailCode(), result.getMessage(), result.isSuccess(), purchaseJAll.toString());
                        }
                        else
                        {
                            OnPurchase(result.getResponse(), result.getDetailCode(), result.getMessage(), result.isSuccess(), "");
                        }
                    }
                });
            }
        });
    }

    // 결제 처리
    public static void ConsumeItems(Context context, final boolean isPurchase, final String verifyResponse)
    {
        // Does not set ms_context, so this runs only if an earlier call has stored an activity.
        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final ConsumeData consumeData = new ConsumeData(isPurchase, verifyResponse);
                OnConsumeItemsListener listener = new OnConsumeItemsListener()
                {
                    @Override
                    public void onConsumeItems(IAPResult result)
                    {
                        OnConsumeItems(result.getResponse(), result.getMessage(), result.isSuccess());
                    }
                };

                // With no consume entries the library is never called and the listener never
                // fires, so no OnConsumeItems is sent.
                if (consumeData.getConsumeData().size()>0)
                {
                    IAP.consumeItems(consumeData, listener);
                }
            }
        });
    }

    public static void AntiFraud(Activity context, String sku, String productSeq, String applicationUserId, String externalPurchaseId)
    {
        ms_context = context;

        Log.e(TAG, "ZalvovanSIAP.AntiFraud : " + sku + ", " + productSeq + ", " + applicationUserId + ", " + externalPurchaseId);

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                IAP.antiFraud(new OnFraudListener()
                {
                    @Override
                    public void onFraud(IAPResult result)
                    {
                        System.out.println("AntiFraud onFraud: " + result.getResponse());
                        System.out.println("AntiFraud message: " + result.getMessage());

                        // The result code and message go to native code unchanged, after also
                        // being printed to standard output.
                        OnAntiFraud(result.getResponse(), result.getMessage());
                    }
                });
            }
        });
    }

    // 등록된 sku 조회 api
    public static void SkuList(Activity context, final String storeTypeString)
    {
        ms_context = context;

        Log.e(TAG, "ZalvovanSIAP.SkuList : " + storeTypeString);

        _RunOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // 스토어를 구분해서 SkuList를 검색할 때
                final SkuData storeType = new SkuData(storeTypeString);

                IAP.skuList(new OnSkuListener()
                {
                    @Override
                    public void onSkuList(IAPResult result, List<IAPSku> skuElementList)
                    {
                        System.out.println("SkuList onSkuList : " + result.getResponse());
                        System.out.println("SkuList message   : " + result.getMessage());

                        // Each SKU produces one OnSkuList call that repeats the shared result code
                        // and message: three SKUs give three OnSkuList calls and then
                        // OnLookUpResult(true, 0).
                        if (result.isSuccess()==true && skuElementList != null && skuElementList.size() > 0)
                        {
                            for (int LoopCounter=0; LoopCounter < skuElementList.size(); LoopCounter++)
                            {
                                String itemID    = skuElementList.get(LoopCounter).getItemId();
                                String productID = skuElementList.get(LoopCounter).getProductId();
                                String dspAmount = skuElementList.get(LoopCounter).getDispAmount();
                                String amount    = skuElementList.get(LoopCounter).getAmount();
                                String cuCD      = skuElementList.get(LoopCounter).getCurrencyCd();

                                Log.e(TAG, "ZalvovanSIAP.SkuElementList : " + itemID + ", " + productID + ", " + dspAmount + ", " + amount + ", " + cuCD);
                                OnSkuList(result.getResponse(), result.getMessage(), itemID, productID, dspAmount, amount, cuCD);
                            }
                        }

                        // Sent once per onSkuList invocation whatever the outcome, after all
                        // per-item calls; on failure or an empty list it is the only callback.
                        OnLookUpResult(result.isSuccess(), RESULT_TYPE_SKULIST);
                    }
                });
            }
        });
    }


    // 개별결제 처리 콜백 후 UE로 전송
    public static native void OnPurchase(int resultCode, int detailCode, String resultMsg, boolean isSuccess, String purchaseJson);

    // 앱내결제 결제 처리 콜백 후 UE로 전송
    public static native void OnConsumeItems(int resultCode, String detailCode, boolean isSuccess);

    // 앱내결제 미체결 결제 반환 콜백 후 UE로 전송
    public static native void OnGetRemainTransactions(String purchaseJson);

    // 앱내결제 결제 아이템 조회 콜백 후 UE로 전송
    public static native void OnSkuList(int resultCode, String resultMsg, String item_id, String product_seq, String disp_amount, String amount, String currency_cd);

    // 앱내결제 구독 정보 콜백 후 UE로 전송
    public static native void OnSubscriptionStatus(String status);

    /**
     * resultType is one of the RESULT_TYPE_ constants; SkuList sends RESULT_TYPE_SKULIST.
     */
    public static native void OnLookUpResult(boolean isSuccess, int resultType);

    //  안티 포트 콜백 UE로 전송
    public static native void OnAntiFraud(int resultCode, String message);
}
