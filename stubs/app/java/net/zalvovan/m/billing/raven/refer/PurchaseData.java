package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing library's PurchaseData (the library cannot be had here; see IAP). It
 * reads the game server's initialize response, {"result":0,"itemId":"gem_100","transactionId":"T1"};
 * a response that is not JSON gives result -1.
 */
public class PurchaseData {
    private int result = -1;
    private String itemId = "";
    private String transactionId = "";

    public PurchaseData(String initializeResponse) {
        try {
            JSONObject json = new JSONObject(initializeResponse);
            result = json.optInt("result", -1);
            itemId = json.optString("itemId");
            transactionId = json.optString("transactionId");
        } catch (JSONException e) {
            result = -1;
        }
    }

    public int getResult() {
        return result;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
