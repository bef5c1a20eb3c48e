package net.zalvovan.m.billing.raven.refer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the billing library's ConsumeData (the library cannot be had here; see IAP). It reads
 * the transactions to consume from the game server's verify response,
 * {"result":0,"items":[{"transactionId":"T1"}]}; a response that is not JSON gives none.
 */
public class ConsumeData {
    private final boolean isPurchase;
    private final List<String> transactionIds = new ArrayList<>();

    public ConsumeData(boolean isPurchase, String verifyResponse) {
        this.isPurchase = isPurchase;
        try {
            JSONArray items = new JSONObject(verifyResponse).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                transactionIds.add(items.getJSONObject(i).getString("transactionId"));
            }
        } catch (JSONException e) {
            transactionIds.clear();
        }
    }

    /** The transaction ids to consume. */
    public List<String> getConsumeData() {
        return transactionIds;
    }
}
