/*
 * Chooses the gateway URL for the configured SDK type and zone, and caches server constants and
 * their checksum in a private preferences file, one entry per configuration. It also stores the
 * city, country code and client IP that come back with them. initialize first sets the gateway. If
 * a non-empty cached copy exists, it reports success through onGet at once and sends the network
 * answer to onRefreshed; otherwise the network answer goes to onGet. getConstants sends the stored
 * checksum and, on success, saves the geo data, cookies and the new checksum, and replaces the
 * constants unless the response says they are unchanged.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.CookieHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Model class for Platform SDK
 *
 * This class handles the Platform SDK information.
 */
internal object PlatformDetails {

    private const val TAG = "PlatformDetails"

    private const val REAL_GATE_WAY_URL = "https://apis.examplesoft.example"
    private const val ALPHA_GATE_WAY_URL = "https://alpha-apis.examplesoft.example"

    /**
     * The map is keyed by the lowercased SDK type name, then by the lowercased zone. Both types
     * share the same alpha URL.
     */
    private val GATE_WAY_URLS: Map<String, Map<String, String>> = mapOf(
            "default" to mapOf("real" to REAL_GATE_WAY_URL,
                    "dev" to "https://dev-apis.examplesoft.example",
                    "alpha" to ALPHA_GATE_WAY_URL),
            "nchina" to mapOf("real" to "https://apis.cn-example.example",
                    "dev" to "https://dev-apis.cn-example.example",
                    "alpha" to ALPHA_GATE_WAY_URL)
    )


    /**
     * Holds the real URL until initialize or a test override changes it. getConstants reads it for
     * every request.
     */
    var gateWayUrl = REAL_GATE_WAY_URL
        private set
    /**
     * When this is non-null, it overrides every later lookup in setGateWayUrl.
     */
    private var gateWayUrlForTest: String? = null

    /**
     * Sets both the current URL and the lasting override, so a later initialize keeps this
     * gateway.
     */
    internal fun setGateWayUrlForTest(gateWayUrl: String) {
        this.gateWayUrl = gateWayUrl
        gateWayUrlForTest = gateWayUrl
    }

    private fun setGateWayUrl(sdkType: com.zalvovan.Configuration.SDKType, zone: String) {
        // The lookup uses the SDK type, then the zone, both lowercased. For example, NChina with
        // "Alpha" gives the alpha URL. An unknown type or zone falls back to the real URL. A
        // gateway set for a test stays.
        gateWayUrl = gateWayUrlForTest ?: GATE_WAY_URLS[sdkType.toString().toLowerCase(Locale.ENGLISH)]
                ?.let { urls ->
                    urls[zone.toLowerCase(Locale.ENGLISH)]
                } ?: REAL_GATE_WAY_URL
    }

    private const val SETTING_FILENAME = "ZalvovanS.Auth"

    fun saveConstants(context: Context, configuration: Configuration, constants: JSONObject) {
        // The key joins serviceCode, zone and version with no separator. For example,
        // "netmarbles", "real" and "1.0" give "ZalvovanS.Constantsnetmarblesreal1.0". Each
        // configuration keeps its own entry.
        getSharedPreferences(context).edit()
                .putString(KEY_PREFIX_CONSTANTS + configuration.serviceCode + configuration.zone + configuration.version,
                        constants.toString())
                .apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     * initialize treats both cases as having no cache.
     */
    private fun loadConstants(context: Context, configuration: Configuration): JSONObject? {
        val sharedPreferences = getSharedPreferences(context)
        val constants = sharedPreferences.getString(KEY_PREFIX_CONSTANTS + configuration.serviceCode + configuration.zone + configuration.version, null)
        return constants?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Uses the same key scheme as the constants, with the checksum prefix. It is null until a
     * response has supplied a checksum.
     */
    private fun getChecksum(context: Context, configuration: Configuration): String? {
        return getSharedPreferences(context).getString(KEY_PREFIX_CHECKSUM + configuration.serviceCode + configuration.zone + configuration.version, null)
    }

    internal fun setChecksum(context: Context, configuration: Configuration, checksum: String) {
        getSharedPreferences(context).edit()
                .putString(KEY_PREFIX_CHECKSUM + configuration.serviceCode + configuration.zone + configuration.version, checksum)
                .apply()
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * Stays null until initialize finds a cached copy, a response supplies constants, or set
     * creates an empty object.
     */
    private var gmc2Constants: JSONObject? = null

    /**
     * A null result means no constants are loaded yet. Once they exist, optString gives an empty
     * string for a missing key.
     */
    operator fun get(key: String): String? {
        return gmc2Constants?.optString(key)
    }

    @Throws(JSONException::class)
    operator fun set(key: String, value: String) {
        // Creating the object on first use lets set work before initialize has loaded anything.
        if (gmc2Constants == null) {
            gmc2Constants = JSONObject()
        }
        gmc2Constants?.put(key, value)
    }

    private const val KEY_CITY = "ZalvovanS.City"
    private const val KEY_COUNTRYCODE = "ZalvovanS.CountryCode"
    private const val KEY_CLIENT_IP = "ZalvovanS.ClientIP"
    private const val KEY_PREFIX_CONSTANTS = "ZalvovanS.Constants"
    private const val KEY_PREFIX_CHECKSUM = "ZalvovanS.Checksum"

    /**
     * serviceCode and localeCode come only from sdkType: NChina gives "nchina" and "zh_cn", and
     * every other type gives "netmarbles" and "ko_kr". gameCode is not part of the storage keys,
     * so configurations that differ only in gameCode share cached constants.
     */
    data class Configuration(
                             val gameCode: String,
                             val zone: String,
                             val version: String,
                             val sdkType: com.zalvovan.Configuration.SDKType) {
        val serviceCode: String = when (sdkType) {
            com.zalvovan.Configuration.SDKType.NChina -> "nchina"
            else -> "netmarbles"
        }

        val localeCode: String  = when (sdkType) {
            com.zalvovan.Configuration.SDKType.NChina -> "zh_cn"
            else -> "ko_kr"
        }
    }

    /**
     * onGet receives either the immediate cached success or the network result. onRefreshed is
     * used only when a non-empty cache existed.
     */
    interface InitializeListener {
        fun onGet(result: Result)
        fun onRefreshed(result: Result)
    }

    fun initialize(context: Context, configuration: Configuration, listener: InitializeListener) {
        this.setGateWayUrl(configuration.sdkType, configuration.zone)
        var callback: (result: Result) -> Unit = { result ->
            listener.onGet(result)
        }

        // A cached empty object counts as no cache, so the caller waits for the network result.
        loadConstants(context, configuration)?.let {
            if (it.length() > 0) {
                Log.d(TAG, "Already Examplesoft constants saved. return success")
                gmc2Constants = it
                listener.onGet(Result(0, "Success"))
                callback = { result ->
                    listener.onRefreshed(result)
                }
            }
        }

        // The request is always sent, even with a cache, so the constants and geo data are
        // refreshed.
        getConstants(context, configuration, callback)
    }

    fun getClientIP(context: Context) = getSharedPreferences(context).getString(KEY_CLIENT_IP, null)
    internal fun setClientIP(context: Context, clientIP: String) {
        getSharedPreferences(context).edit().putString(KEY_CLIENT_IP, clientIP).apply()
    }

    fun getCountryCode(context: Context) = getSharedPreferences(context).getString(KEY_COUNTRYCODE, null)
    internal fun setCountryCode(context: Context, countryCode: String) {
        // A country code of "A1" does not overwrite a non-blank stored code. If nothing is stored
        // or the stored code is blank, "A1" is saved.
        if (countryCode == "A1") {
            getCountryCode(context)?.let {
                if (it.isNotBlank()) {
                    Log.d(TAG, "countryCode is A1. keep $it")
                    return
                }
            }
        }
        getSharedPreferences(context).edit().putString(KEY_COUNTRYCODE, countryCode).apply()
    }

    fun getCity(context: Context) = getSharedPreferences(context).getString(KEY_CITY, null)
    internal fun setCity(context: Context, city: String) {
        getSharedPreferences(context).edit().putString(KEY_CITY, city).apply()
    }

    private fun getConstants(context: Context, configuration: Configuration, action: (result: Result) -> Unit) {
        // On the first run this is null, and the request goes out without a checksum.
        val checksum = getChecksum(context, configuration)
        GMC2Network.getConstants(gateWayUrl, configuration, checksum) { result, errorCode, errorMessage, data ->
            var result = result
            if (result.isSuccess) {
                if (data.length() == 0) {
                    // A success with empty data is turned into a failure Result with fixed codes.
                    result = Result(1048577, -100101, "GMC2 Data is null.")
                } else {
                    data.optJSONObject("geoIp")?.let { geoIp ->
                        val isoCity = geoIp.optString("isoCity", null)
                        if (isoCity != null) {
                            Log.v(TAG, "isoCity : $isoCity")
                            setCity(context, isoCity)
                        }
                    }
                    data.optString("geolocation", null)?.let {
                        Log.v(TAG, "countryCode : $it")
                        setCountryCode(context, it)
                        // The same country code cookie is set on each domain, both with and
                        // without a leading dot.
                        CookieHelper.setCookie(context, ".examplesoft-net.example", "countryCode", it)
                        CookieHelper.setCookie(context, "examplesoft-net.example", "countryCode", it)
                        CookieHelper.setCookie(context, ".examplesoft.example", "countryCode", it)
                        CookieHelper.setCookie(context, "examplesoft.example", "countryCode", it)
                        CookieHelper.setCookie(context, ".examplesoft-cn.example", "countryCode", it)
                        CookieHelper.setCookie(context, "examplesoft-cn.example", "countryCode", it)
                    }
                    data.optString("clientIp", null)?.let {
                        setClientIP(context, it)
                    }
                    // The new checksum is saved even when the constants themselves are reported
                    // unchanged.
                    data.optString("checksum", null)?.let {
                        setChecksum(context, configuration, it)
                    }
                    // When errorCode is 10002 on success, the stored constants and the in-memory
                    // copy are left as they are.
                    if (errorCode == 10002) {
                        Log.d(TAG, "Examplesoft constants is equals.")
                    } else {
                        data.optJSONObject("constants")?.let {
                            saveConstants(context, configuration, it)
                            // The in-memory copy is replaced only when the response carries a
                            // constants object.
                            PlatformDetails.gmc2Constants = it
                        }
                    }
                }
            } else {
                // For result code 65538 with a nonzero errorCode, the message is rebuilt from the
                // server's code and text. Any other failure keeps its codes and gets the HTTP
                // status appended, so "fail" with status 500 becomes "fail : 500".
                if (result.code == 65538 && errorCode != 0) {
                    result = Result(65538, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage")
                } else {
                    result = Result(result.code, result.detailCode, "${result.message} : ${result.httpStatusCode}")
                }
            }
            // The callback runs once for each response, on both the success path and the failure
            // path.
            action.invoke(result)
        }
    }
}
