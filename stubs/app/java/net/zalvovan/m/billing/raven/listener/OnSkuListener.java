package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

/** Stand-in for the billing library's product list listener (the library cannot be had here; see refer.IAP). */
public interface OnSkuListener {
    void onSkuList(IAPResult result, List<IAPSku> skuList);
}
