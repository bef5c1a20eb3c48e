package com.zalvovan.uiview.contents;

/** The coupon page: couponUrl. */
public class Coupon extends PlatformContents {
    public Coupon() {
        // The coupon page adds nothing of its own to the query, only the signed-in values.
        super("coupon", "couponUrl");
    }
}
