package net.zalvovan.m.billing.raven;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing library's Purchase (the library cannot be had here; see refer.IAP): one
 * paid purchase that the store holds until it is consumed.
 */
public class Purchase {
    private final String transactionId;
    private final String itemId;
    private final String productId;

    public Purchase(String transactionId, String itemId, String productId) {
        this.transactionId = transactionId;
        this.itemId = itemId;
        this.productId = productId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String toJSONString() {
        try {
            return new JSONObject().put("transactionId", transactionId).put("itemId", itemId).put("productId", productId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
