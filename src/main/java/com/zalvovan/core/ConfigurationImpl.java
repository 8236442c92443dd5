package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Configuration.Language;
import com.zalvovan.Configuration.SDKType;
import com.zalvovan.Log;
import com.zalvovan.base.GameDetails;
import com.zalvovan.log.impl.AppOpenLogManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

/**
 * Holds the configuration. initWithXml reads the game's settings file,
 * res/xml/zalvovan_configuration.xml: an element whose attributes are gameCode, zone, market,
 * sdkType, useLog, usePush and language. A value the game has already set at run time (zone, log
 * flag, language) is kept.
 */
public class ConfigurationImpl {
    private static final String TAG = "ConfigurationImpl";
    public static final String SDK_VERSION = "4.7.1";
    private static final String SETTINGS_FILE = "zalvovan_configuration";

    private static final ConfigurationImpl instance = new ConfigurationImpl();

    private String gameCode;
    private String zone;
    private String market;
    private SDKType sdkType;
    private Boolean useLog;
    private Boolean usePush;
    private Language language;

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getZone() {
        return zone;
    }

    /** A change of zone, once the SDK has its context, sends the zone-changed log. */
    public void setZone(String zone) {
        boolean changed = !String.valueOf(zone).equals(this.zone);
        this.zone = zone;
        if (changed && ActivityManager.getInstance().getApplicationContext() != null) AppOpenLogManager.INSTANCE.sendZoneChangedLog();
    }

    public boolean getUseLog() {
        return useLog != null && useLog;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }

    public boolean getUsePush() {
        return usePush == null || usePush;
    }

    public void setUsePush(boolean usePush) {
        this.usePush = usePush;
    }

    public Language getLanguage() {
        return language != null ? language : Language.NONE;
    }

    /** Also writes GameDetails' "language", which the parts that follow the language listen to. */
    public void setLanguage(Language language) {
        this.language = language;
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            GameDetails.INSTANCE.set(context, GameDetails.KEY_LANGUAGE, getLanguage().getValue());
        }
    }

    public String getMarket() {
        return market;
    }

    public SDKType getSDKType() {
        return sdkType != null ? sdkType : SDKType.Default;
    }

    public void initWithXml() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.w(TAG, "initWithXml: no application context");
            return;
        }
        int id = context.getResources().getIdentifier(SETTINGS_FILE, "xml", context.getPackageName());
        if (id == 0) {
            Log.w(TAG, "initWithXml: no settings file " + SETTINGS_FILE);
            return;
        }
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return;
            }
            if (gameCode == null) gameCode = parser.getAttributeValue(null, "gameCode");
            if (zone == null) zone = parser.getAttributeValue(null, "zone");
            if (market == null) market = parser.getAttributeValue(null, "market");
            String type = parser.getAttributeValue(null, "sdkType");
            if (sdkType == null && type != null) sdkType = SDKType.valueOf(type);
            String log = parser.getAttributeValue(null, "useLog");
            if (useLog == null && log != null) useLog = Boolean.parseBoolean(log);
            String push = parser.getAttributeValue(null, "usePush");
            if (usePush == null && push != null) usePush = Boolean.parseBoolean(push);
            String lang = parser.getAttributeValue(null, "language");
            if (language == null && lang != null) setLanguage(Language.fromValue(lang));
        } catch (Exception e) {
            Log.e(TAG, "initWithXml: " + e);
        }
    }

    public void disableUseLogIfRealZone() {
        if ("real".equals(zone)) useLog = false;
    }

    public void disableUsePushIfNChina() {
        if (getSDKType() == SDKType.NChina) usePush = false;
    }

    /** Without a language of its own, the game takes the device's, where the SDK knows it. */
    public void setDefaultLanguage() {
        if (language != null) return;
        Locale locale = Locale.getDefault();
        setLanguage(Language.fromValue(locale.getLanguage() + "_" + locale.getCountry()));
    }

    /** Checks the configuration the game runs with: a game code must be set. */
    public void checkDynamicConfiguration() {
        if (gameCode == null || gameCode.isEmpty()) {
            Log.e(TAG, "gameCode is not set in " + SETTINGS_FILE);
        }
        Log.d(TAG, "gameCode : " + gameCode + ", zone : " + zone + ", SDKType : " + getSDKType()
                + ", market : " + market + ", language : " + getLanguage());
    }
}
