package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Stand-in for the billing library's purchase listener (the library cannot be had here; see refer.IAP). */
public interface OnPurchaseListener {
    void onPurchase(IAPResult result, Purchase purchase);
}
