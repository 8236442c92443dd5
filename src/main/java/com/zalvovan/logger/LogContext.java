/*
 * Keeps a kit name, a kit version and extra parameters together in one map keyed by LogConst
 * names; toString renders that map as JSON and make copies it out. The three-argument constructor
 * copies the caller's map and fills the kit and kit-version keys only where they are missing or
 * null, so values already in params win. The two-argument form starts from an empty map.
 */
package com.zalvovan.logger;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class LogContext implements LogContextInterface {
    private final String kitName;
    private final String kitVersion;
    /**
     * The caller's map as passed; every read goes through paramMap instead.
     */
    private final HashMap<String, Object> params;
    private final HashMap<String, Object> paramMap;

    public LogContext(String kitName, String kitVersion) {
        this(kitName, kitVersion, new HashMap<String, Object>());
        // These puts store the same values the delegated constructor already wrote, because that
        // constructor started from an empty map.
        this.paramMap.put(LogConst.getCONTEXT_KIT(), kitName);
        this.paramMap.put(LogConst.getCONTEXT_KITVERSION(), kitVersion);
    }

    public LogContext(String kitName, String kitVersion, HashMap<String, Object> params) {
        Intrinsics.checkNotNullParameter(kitName, "kitName");
        Intrinsics.checkNotNullParameter(kitVersion, "kitVersion");
        this.kitName = kitName;
        this.kitVersion = kitVersion;
        this.params = params;
        Map it = params == null ? new HashMap() : MapsKt.toMutableMap(params);
        // Example: params holding labels.kit = "A" with kitName "B" keeps "A"; without that key,
        // the entry becomes "B".
        it.put(LogConst.getCONTEXT_KIT(), it.get(LogConst.getCONTEXT_KIT()) != null ? it.get(LogConst.getCONTEXT_KIT()) : this.kitName);
        it.put(LogConst.getCONTEXT_KITVERSION(), it.get(LogConst.getCONTEXT_KITVERSION()) != null ? it.get(LogConst.getCONTEXT_KITVERSION()) : this.kitVersion);
        this.paramMap = new HashMap<String, Object>(it);
    }

    /**
     * Returns the live map, so changes made through it show up in later toString and make results;
     * make hands out a separate copy.
     */
    public final HashMap<String, Object> getP() {
        return this.paramMap;
    }

    @Override // com.zalvovan.logger.LogContextInterface
    public String kitName() {
        return this.kitName;
    }

    @Override // com.zalvovan.logger.LogContextInterface
    public String kitVersion() {
        return this.kitVersion;
    }

    @Override
    public String toString() {
        String jSONObject = new JSONObject(this.paramMap).toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "JSONObject(p).toString()");
        return jSONObject;
    }

    public final Map<String, Object> make() {
        return (Map<String, Object>) MapsKt.toMutableMap(this.paramMap);
    }
}
