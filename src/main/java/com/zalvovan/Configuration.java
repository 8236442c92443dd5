package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

/**
 * The game's configuration: game code, zone, language, market, SDK type and version, and the log
 * flag. The game's settings file (res/xml/zalvovan_configuration.xml) gives the defaults; the game
 * changes zone, log flag and language at run time.
 */
public class Configuration {
    public enum Language {
        NONE(""),
        ENGLISH("en_US"),
        KOREAN("ko_KR"),
        FRENCH("fr_FR"),
        GERMAN("de_DE"),
        ITALIAN("it_IT"),
        SPANISH("es_ES"),
        JAPANESE("ja_JP"),
        SIMPLIFIED_CHINESE("zh_CN"),
        TRADITIONAL_CHINESE("zh_TW"),
        PORTUGUESE("pt_BR"),
        RUSSIAN("ru_RU"),
        TURKISH("tr_TR"),
        THAI("th_TH"),
        INDONESIAN("in_ID"),
        ARABIC("ar_AE");

        private final String value;

        Language(String value) {
            this.value = value;
        }

        /** The locale code, e.g. "ko_KR"; empty for NONE. */
        public String getValue() {
            return value;
        }

        /** The locale, or null for NONE. */
        public Locale getLocale() {
            if (value.isEmpty()) return null;
            String[] parts = value.split("_");
            return new Locale(parts[0], parts[1]);
        }

        /** The language whose code is value, or NONE. */
        public static Language fromValue(String value) {
            for (Language language : values()) {
                if (language.value.equalsIgnoreCase(value)) return language;
            }
            return NONE;
        }
    }

    public enum SDKType {
        Default,
        NChina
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

    public static void setUseLog(boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    public static Language getLanguage() {
        return ConfigurationImpl.getInstance().getLanguage();
    }

    public static void setLanguage(Language language) {
        ConfigurationImpl.getInstance().setLanguage(language);
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    public static SDKType getSDKType() {
        return ConfigurationImpl.getInstance().getSDKType();
    }

    public static String getSDKVersion() {
        return ConfigurationImpl.SDK_VERSION;
    }

    public static String getMajorVersion() {
        return ConfigurationImpl.SDK_VERSION.substring(0, ConfigurationImpl.SDK_VERSION.indexOf('.'));
    }
}
