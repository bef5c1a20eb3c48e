/*
 * No billing result reaches the engine: each becomes one text line, printed and kept by
 * EngineNatives, so a test reads OnPurchase's purchase JSON as a string.
 */
package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the native methods of ZalvovanSIAP (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.ZalvovanSIAP", isInAndroidSdk = false)
public class ShadowZalvovanSIAP {

    @Implementation
    protected static void OnPurchase(int resultCode, int detailCode, String resultMsg, boolean isSuccess, String purchaseJson) {
        EngineNatives.call("OnPurchase", resultCode, detailCode, resultMsg, isSuccess, purchaseJson);
    }

    @Implementation
    protected static void OnConsumeItems(int resultCode, String detailCode, boolean isSuccess) {
        EngineNatives.call("OnConsumeItems", resultCode, detailCode, isSuccess);
    }

    @Implementation
    protected static void OnGetRemainTransactions(String purchaseJson) {
        EngineNatives.call("OnGetRemainTransactions", purchaseJson);
    }

    @Implementation
    protected static void OnSkuList(int resultCode, String resultMsg, String item_id, String product_seq, String disp_amount, String amount, String currency_cd) {
        EngineNatives.call("OnSkuList", resultCode, resultMsg, item_id, product_seq, disp_amount, amount, currency_cd);
    }

    @Implementation
    protected static void OnSubscriptionStatus(String status) {
        EngineNatives.call("OnSubscriptionStatus", status);
    }

    @Implementation
    protected static void OnLookUpResult(boolean isSuccess, int resultType) {
        EngineNatives.call("OnLookUpResult", isSuccess, resultType);
    }

    @Implementation
    protected static void OnAntiFraud(int resultCode, String message) {
        EngineNatives.call("OnAntiFraud", resultCode, message);
    }
}
