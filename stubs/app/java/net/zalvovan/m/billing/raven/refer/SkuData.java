package net.zalvovan.m.billing.raven.refer;

/** Stand-in for the billing library's SkuData (the library cannot be had here; see IAP): the store type of a product lookup. */
public class SkuData {
    private final String storeType;

    public SkuData(String storeType) {
        this.storeType = storeType;
    }
}
