/*
 * Picks a customer support screen through the menu query value, and each nested subclass passes
 * one fixed menu. All of them share the page kind name customerSupport, so
 * WebViewBroadcast.requestClose with that name closes whichever one is open.
 */
package com.zalvovan.uiview.contents;

/** The customer support pages: consultUrl, by menu. */
public abstract class CustomerSupport extends PlatformContents {
    CustomerSupport(String menu) {
        super("customerSupport", "consultUrl");
        // This is the only query value of the page's own, and onLoadUrl appends it after the
        // player's and extension values.
        put("menu", menu);
    }

    public static class Home extends CustomerSupport {
        public Home() {
            super("home");
        }
    }

    public static class Faq extends CustomerSupport {
        public Faq() {
            super("faq");
        }
    }

    public static class Guide extends CustomerSupport {
        public Guide() {
            super("guide");
        }
    }

    public static class Inquiry extends CustomerSupport {
        public Inquiry() {
            super("inquiry");
        }
    }

    public static class InquiryHistory extends CustomerSupport {
        public InquiryHistory() {
            super("inquiryHistory");
        }
    }
}
