package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function2;

/**
 * How a web view looks. A setting left unset takes the one below it: a page's default config,
 * then the config given to WebView.config, then the page's forced config, each over the one
 * before. A setting may come from a server constant (byGMC2*), read when the web view opens.
 */
public class WebViewConfig {
    /**
     * Boxed so that null means unset, letting a lower config's value through in Value.
     */
    private Boolean useTitleBar;
    private Boolean useDim;
    private Boolean useProgressBar;
    private Boolean useControllerBar;
    private Boolean useFloatingBackButton;
    private String strokeColor;
    private ControllerBarConfig controllerBarConfig;
    /**
     * User agents add up across configs rather than override each other.
     */
    private final List<String> userAgents = new ArrayList<>();
    /**
     * A LinkedHashMap, so server constants are applied in the order they were registered.
     */
    private final Map<String, Function2<? super WebViewConfig, ? super String, ?>> byGMC2 = new LinkedHashMap<>();

    /** The buttons of the controller bar. */
    public static class ControllerBarConfig {
        /**
         * Every button is on unless turned off.
         */
        private boolean useBack = true;
        private boolean useForward = true;
        private boolean useRefresh = true;
        private boolean useBrowser = true;
        private boolean useShare = true;

        public ControllerBarConfig useBack(boolean use) {
            useBack = use;
            return this;
        }

        public ControllerBarConfig useForward(boolean use) {
            useForward = use;
            return this;
        }

        public ControllerBarConfig useRefresh(boolean use) {
            useRefresh = use;
            return this;
        }

        public ControllerBarConfig useBrowser(boolean use) {
            useBrowser = use;
            return this;
        }

        public ControllerBarConfig useShare(boolean use) {
            useShare = use;
            return this;
        }

        public boolean isUseBack() {
            return useBack;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public boolean isUseShare() {
            return useShare;
        }
    }

    /** The settings that a web view opens with: its configs merged, the server's values read. */
    public static class Value {
        /**
         * Where no config sets a flag, the view opens with it off.
         */
        private boolean useTitleBar = false;
        private boolean useDim = false;
        private boolean useProgressBar = false;
        private boolean useControllerBar = false;
        private boolean useFloatingBackButton = false;
        private String strokeColor = null;
        /**
         * The highest config's ControllerBarConfig object is taken whole; its buttons are not
         * merged one by one with lower ones.
         */
        private ControllerBarConfig controllerBarConfig = new ControllerBarConfig();
        private final List<String> userAgents = new ArrayList<>();

        /** @param configs the configs from the lowest to the highest; null ones are skipped */
        public Value(WebViewConfig... configs) {
            // Later configs win; for example, a default useDim(true) followed by WebView.config
            // useDim(false) gives false.
            for (WebViewConfig config : configs) {
                take(config);
            }
        }

        private void take(WebViewConfig config) {
            if (config == null) {
                return;
            }
            // Only set values override. A null leaves the lower config's value.
            if (config.useTitleBar != null) useTitleBar = config.useTitleBar;
            if (config.useDim != null) useDim = config.useDim;
            if (config.useProgressBar != null) useProgressBar = config.useProgressBar;
            if (config.useControllerBar != null) useControllerBar = config.useControllerBar;
            if (config.useFloatingBackButton != null) useFloatingBackButton = config.useFloatingBackButton;
            if (config.strokeColor != null) strokeColor = config.strokeColor;
            if (config.controllerBarConfig != null) controllerBarConfig = config.controllerBarConfig;
            // Added, not replaced, so lower configs' agents come first.
            userAgents.addAll(config.userAgents);
            // Server values are applied right after the config that asks for them. They override
            // that config and the lower ones, and a higher config still overrides them.
            for (Map.Entry<String, Function2<? super WebViewConfig, ? super String, ?>> entry : config.byGMC2.entrySet()) {
                // Read when Value is built, that is when the view opens, not when byGMC2 was
                // called.
                String value = SessionImpl.getInstance().getUrl(entry.getKey());
                // A missing or empty constant leaves the config's own values in place.
                if (!TextUtils.isEmpty(value)) {
                    // A fresh config, so the function sets only what it chooses. take() then
                    // merges it, including any byGMC2 the function registers there.
                    WebViewConfig fromServer = new WebViewConfig();
                    entry.getValue().invoke(fromServer, value);
                    take(fromServer);
                }
            }
        }

        public boolean isUseTitleBar() {
            return useTitleBar;
        }

        public boolean isUseDim() {
            return useDim;
        }

        public boolean isUseProgressBar() {
            return useProgressBar;
        }

        public boolean isUseControllerBar() {
            return useControllerBar;
        }

        public boolean isUseFloatingBackButton() {
            return useFloatingBackButton;
        }

        /** A colour such as "#FF0000", null for none. */
        public String getStrokeColor() {
            return strokeColor;
        }

        public ControllerBarConfig getControllerBarConfig() {
            return controllerBarConfig;
        }

        /** What the pages add to the browser's user agent, "" for nothing. */
        public String getUserAgent() {
            // Joined with single spaces; for example, ["A/1", "B/2"] gives "A/1 B/2".
            return TextUtils.join(" ", userAgents);
        }
    }

    public WebViewConfig useTitleBar(boolean use) {
        useTitleBar = use;
        return this;
    }

    public WebViewConfig useDim(boolean use) {
        useDim = use;
        return this;
    }

    public WebViewConfig useProgressBar(boolean use) {
        useProgressBar = use;
        return this;
    }

    public WebViewConfig useControllerBar(boolean use) {
        useControllerBar = use;
        return this;
    }

    public WebViewConfig useFloatingBackButton(boolean use) {
        useFloatingBackButton = use;
        return this;
    }

    public WebViewConfig strokeColor(String color) {
        strokeColor = color;
        return this;
    }

    public WebViewConfig controllerBarConfig(ControllerBarConfig config) {
        controllerBarConfig = config;
        return this;
    }

    public WebViewConfig addUserAgent(String userAgent) {
        userAgents.add(userAgent);
        return this;
    }

    /** Applies the server constant of that name, when there is one, through apply(config, value). */
    public WebViewConfig byGMC2(String key, Function2<? super WebViewConfig, ? super String, ?> apply) {
        // One function per key. A second call with the same key replaces the function but keeps
        // the key's first place.
        byGMC2.put(key, apply);
        return this;
    }

    /** As byGMC2, the constant read as a boolean ("true" in any case). */
    public WebViewConfig byGMC2Boolean(String key, final Function2<? super WebViewConfig, ? super Boolean, ?> apply) {
        // Anything but "true" reads as false; for example, "TRUE" gives true and "1" gives false.
        return byGMC2(key, (config, value) -> apply.invoke(config, "true".equalsIgnoreCase(value)));
    }

    /** The stroke colour from the server constant of that name, when there is one. */
    public WebViewConfig byGMC2StrokeColor(String key) {
        // The constant's text is used as the colour exactly as it comes.
        return byGMC2(key, WebViewConfig::strokeColor);
    }
}
