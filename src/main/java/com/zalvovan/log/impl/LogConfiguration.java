package com.zalvovan.log.impl;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The log part's settings: the log context server's URL, from the gateway's constants, and the
 * keys and IVs (Base64) that the server's answers are encrypted with, by the postfix an answer
 * names, from the log settings file (res/xml/zalvovan_log_configuration.xml: cipher elements with
 * postfix, key and iv attributes).
 */
public class LogConfiguration {
    private static final String TAG = "LogConfiguration";
    private static final String SETTINGS_FILE = "zalvovan_log_configuration";

    private static Map<Integer, String[]> ciphers;

    public static String getLogContextUrl() {
        return SessionImpl.getInstance().getUrl("logContextUrl");
    }

    public static String getKey(int postfix) {
        String[] cipher = getCipher(postfix);
        return cipher == null ? null : cipher[0];
    }

    public static String getIV(int postfix) {
        String[] cipher = getCipher(postfix);
        return cipher == null ? null : cipher[1];
    }

    private static synchronized String[] getCipher(int postfix) {
        if (ciphers == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context == null) return null;
            ciphers = readCiphers(context);
        }
        return ciphers.get(postfix);
    }

    private static Map<Integer, String[]> readCiphers(Context context) {
        Map<Integer, String[]> map = new HashMap<>();
        int id = context.getResources().getIdentifier(SETTINGS_FILE, "xml", context.getPackageName());
        if (id == 0) {
            Log.w(TAG, "no settings file " + SETTINGS_FILE);
            return map;
        }
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "cipher".equals(parser.getName())) {
                    map.put(Integer.parseInt(parser.getAttributeValue(null, "postfix")),
                            new String[] {parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "iv")});
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readCiphers: " + e);
        }
        return map;
    }
}
