/*
 * Drives the ZalvovanSIAP purchase bridge and reads the engine callbacks that EngineNatives
 * records once the main looper runs. IAP.setPaidForTest switches the billing side between unpaid
 * and paid. It is reset after each test so that a paid state cannot carry into the next one.
 */
package com.zalvovan.enngb;

import android.app.Activity;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;

import net.zalvovan.m.billing.raven.refer.IAP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZalvovanSIAPTest {
    /**
     * This is the purchase record for transaction T1. A paid purchase and the
     * remaining-transactions answer both echo it verbatim inside brackets.
     */
    private static final String PURCHASE_JSON = "{\"transactionId\":\"T1\",\"itemId\":\"gem_100\",\"productId\":\"1001\"}";
    private Activity activity;

    @Before
    public void startEngine() {
        EngineNatives.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // The paid flag is put back to unpaid here, because it outlives a single test.
        IAP.setPaidForTest(false);
    }

    @Test
    public void purchaseAnswersUnpaidAndAFailedInitializeStops() {
        // Across these two purchase calls only one OnPurchase is recorded, the unpaid answer with
        // code 1 and an empty purchase list.
        ZalvovanSIAP.Purchase(activity, "{\"result\":5}");
        ZalvovanSIAP.Purchase(activity, "{\"result\":0,\"itemId\":\"gem_100\",\"transactionId\":\"T1\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnPurchase(1, 0, unpaid, false, )"), EngineNatives.calls());
    }

    @Test
    public void paidPurchaseRemainsUntilConsumed() {
        IAP.setPaidForTest(true);
        // While paid, the purchase stays listed as remaining until it is consumed.
        ZalvovanSIAP.Purchase(activity, "{\"result\":0,\"itemId\":\"gem_100\",\"transactionId\":\"T1\"}");
        ZalvovanSIAP.GetRemainTransactions(activity);
        // Consuming T1 removes it, so the later remaining-transactions query answers with an empty
        // list.
        ZalvovanSIAP.ConsumeItems(activity, true, "{\"result\":0,\"items\":[{\"transactionId\":\"T1\"}]}");
        // Only one OnConsumeItems appears in the expected calls for these two consume calls.
        ZalvovanSIAP.ConsumeItems(activity, true, "{\"result\":0,\"items\":[]}");
        ZalvovanSIAP.GetRemainTransactions(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(
                "OnPurchase(0, 0, OK, true, [" + PURCHASE_JSON + "])",
                "OnGetRemainTransactions([" + PURCHASE_JSON + "])",
                "OnConsumeItems(0, OK, true)",
                "OnGetRemainTransactions()"), EngineNatives.calls());
    }

    @Test
    public void antiFraudAnswers() {
        ZalvovanSIAP.AntiFraud(activity, "gem_100", "1001", "user1", "ext1");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("OnAntiFraud(0, no fraud found)"), EngineNatives.calls());
    }

    @Test
    public void skuListSendsEachProductThenTheLookUpResult() {
        // One OnSkuList arrives per product, with item id, product id, formatted price, numeric
        // price and currency, and OnLookUpResult comes after the last product.
        ZalvovanSIAP.SkuList(activity, "google");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(
                "OnSkuList(0, OK, gem_100, 1001, $0.99, 0.99, USD)",
                "OnSkuList(0, OK, gem_550, 1002, $4.99, 4.99, USD)",
                "OnLookUpResult(true, 0)"), EngineNatives.calls());
    }
}
