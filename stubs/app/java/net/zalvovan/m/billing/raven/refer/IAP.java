package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the billing library's IAP (net.zalvovan.m.billing.raven, which cannot be had here):
 * a store of two products that takes no payment. A purchase answers unpaid; only a test's own call
 * to setPaidForTest makes it answer paid, and then the purchase stays among the remaining
 * transactions until it is consumed. Each listener is answered at once, on the caller's thread.
 */
public class IAP {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_UNPAID = 1;
    static final int RESPONSE_UNKNOWN_ITEM = 2;
    static final int RESPONSE_UNKNOWN_TRANSACTION = 3;

    private static final List<IAPSku> SKUS = Arrays.asList(
            new IAPSku("gem_100", "1001", "$0.99", "0.99", "USD"),
            new IAPSku("gem_550", "1002", "$4.99", "4.99", "USD"));

    private static final Map<String, Purchase> remain = new LinkedHashMap<>();
    private static boolean paid = false;

    /** Only tests call this: true makes the next purchases answer paid. */
    public static synchronized void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static synchronized void getRemainTransactions(OnGetRemainTransactionsListener listener) {
        listener.onGetRemainTransactions(new IAPResult(RESPONSE_OK, 0, "OK"), new ArrayList<>(remain.values()));
    }

    public static synchronized void purchase(PurchaseData data, OnPurchaseListener listener) {
        IAPSku sku = find(data.getItemId());
        if (sku == null) {
            listener.onPurchase(new IAPResult(RESPONSE_UNKNOWN_ITEM, 0, "unknown item " + data.getItemId()), null);
        } else if (!paid) {
            listener.onPurchase(new IAPResult(RESPONSE_UNPAID, 0, "unpaid"), null);
        } else {
            Purchase purchase = new Purchase(data.getTransactionId(), sku.getItemId(), sku.getProductId());
            remain.put(purchase.getTransactionId(), purchase);
            listener.onPurchase(new IAPResult(RESPONSE_OK, 0, "OK"), purchase);
        }
    }

    public static synchronized void consumeItems(ConsumeData data, OnConsumeItemsListener listener) {
        List<String> unknown = new ArrayList<>();
        for (String transactionId : data.getConsumeData()) {
            if (remain.remove(transactionId) == null) {
                unknown.add(transactionId);
            }
        }
        listener.onConsumeItems(unknown.isEmpty() ? new IAPResult(RESPONSE_OK, 0, "OK")
                : new IAPResult(RESPONSE_UNKNOWN_TRANSACTION, 0, "unknown transaction " + unknown));
    }

    /** The store keeps no fraud records, so it finds none. */
    public static void antiFraud(OnFraudListener listener) {
        listener.onFraud(new IAPResult(RESPONSE_OK, 0, "no fraud found"));
    }

    public static void skuList(OnSkuListener listener) {
        listener.onSkuList(new IAPResult(RESPONSE_OK, 0, "OK"), new ArrayList<>(SKUS));
    }

    private static IAPSku find(String itemId) {
        for (IAPSku sku : SKUS) {
            if (sku.getItemId().equals(itemId)) {
                return sku;
            }
        }
        return null;
    }
}
