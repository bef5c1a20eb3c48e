package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Stand-in for the billing library's consume listener (the library cannot be had here; see refer.IAP). */
public interface OnConsumeItemsListener {
    void onConsumeItems(IAPResult result);
}
