/*
 * Game-facing static settings: game code, zone, market, HTTP timeout, language, sdkType and the
 * level and URL values are read from ConfigurationImpl's singleton, and zone and language are
 * written back to it, so every caller shares one state. The two version strings and the log switch
 * live only here, as process-wide statics.
 */
package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * The game's SDK settings. The defaults come from res/xml/nmconfiguration.xml; the setters here
 * override them for this process.
 */
public class Configuration {
    private static final String SDK_VERSION = "4.9.0";
    private static final String MAJOR_VERSION = "4";

    /**
     * Process-wide and false by default, so Log's console methods print nothing until
     * setUseLog(true); Log reads it on every call, so a change takes effect at once.
     */
    private static boolean useLog = false;

    public enum Language {
        /**
         * The codes are two-letter language codes except the Chinese pair, which add an underscore
         * region, as in zh_CN.
         */
        NONE(""), KOREAN("ko"), ENGLISH("en"), JAPANESE("ja"), THAI("th"), SIMPLIFIED_CHINESE("zh_CN"),
        TRADITIONAL_CHINESE("zh_TW"), TURKISH("tr"), ARABIC("ar"), FRENCH("fr"), ITALIAN("it"), GERMAN("de"),
        SPANISH("es"), PORTUGUESE("pt"), INDONESIAN("id"), RUSSIAN("ru");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        /** The code that the platform's servers and pages take, empty for NONE. */
        public String getCode() {
            return code;
        }
    }

    public enum SDKType {
        Global, NChina
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    public static void setZone(String zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static String getLocalizedLevel() {
        // Passes "" as the fallback for the localizedLevel key, as getGMC2Url does for gmc2Url.
        return ConfigurationImpl.getInstance().getValue("localizedLevel", "");
    }

    public static String getGMC2Url() {
        return ConfigurationImpl.getInstance().getValue("gmc2Url", "");
    }

    public static int getHttpTimeOutSec() {
        return ConfigurationImpl.getInstance().getHttpTimeOutSec();
    }

    public static SDKType getSDKType() {
        // The stored text goes through Enum.valueOf, which matches names exactly: "NChina" gives
        // NChina, while "nchina" or any other text throws IllegalArgumentException; "Global" is
        // passed as the fallback for the key.
        return SDKType.valueOf(ConfigurationImpl.getInstance().getValue("sdkType", SDKType.Global.name()));
    }

    public static void setUseLog(boolean use) {
        useLog = use;
    }

    public static boolean isUseLog() {
        return useLog;
    }

    public static void setLanguage(Language language) {
        ConfigurationImpl.getInstance().setLanguage(language);
    }

    public static Language getLanguage() {
        return ConfigurationImpl.getInstance().getLanguageType();
    }
}
