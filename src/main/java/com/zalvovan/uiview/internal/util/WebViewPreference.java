package com.zalvovan.uiview.internal.util;

/** The preferences of a kind of page. */
public class WebViewPreference {
    /** The name under which a kind of page keeps its preferences; "" for none. */
    public static class Config {
        private final String name;

        public Config(String name) {
            // The name is kept as given. Pages that do not override the default use "".
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
