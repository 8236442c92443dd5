/*
 * Builds the URLs for the terms and agreement endpoints from base URLs kept in the session, then
 * sends GET or POST requests through NetworkHelper, choosing a converter for each response type.
 * Each public request first resolves its base URL through getUrlOrEmptyUrlCallback. If the base
 * URL is missing, the callback has already received a failure Result and the method returns
 * without making a request. The country and locale query values come from the session and
 * Configuration, and the player id and game code come from the same sources.
 */
package com.zalvovan.uiview.tos.terms

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.uiview.TermsListener

import org.json.JSONArray
import org.json.JSONObject

import java.nio.charset.Charset
import java.util.Locale

internal class TermsNetworkImpl : ITermsNetwork {

    companion object {
        private val TAG = javaClass.name

        private const val GMC2_AGREEMENT_URL = "agreementUrl"
        private const val GMC2_TERMS_URL = "termsUrl"
    }

    /*
     * 국가코드 반환
     */
    private fun getCountryCode() : String {
        val session = SessionImpl.getInstance()
        // The joined country code wins over the plain one; if both are null the parameter is still
        // appended, with an empty value.
        return session.joinedCountryCode ?: session.countryCode ?: ""
    }

    /*
     * 로케일 반환
     */
    private fun getLocale() : String {
        // A non-empty configured language is used as is; otherwise the default Locale string is
        // used, e.g. "ko_KR", which becomes "KO_KR".
        val locale = Configuration.getLanguage().value.let {
            if (it.isNullOrEmpty())
                Locale.getDefault().toString()
            else
                it
        }.toUpperCase(Locale.ENGLISH)

        return locale
    }

    /*
     * GMC2 url 을 가져오거나, 가져오지 못했을 경우 에러 코드를 콜백.
     */
    private fun <T> getUrlOrEmptyUrlCallback(key: String,
                                             callback: (Result, T?) -> Unit,
                                             converter: (ByteArray) -> T?): String? {

        val gmc2Url = SessionImpl.getInstance().getUrl(key)

        // The generic T ties the converter's output type to the callback, so the failure call fits
        // each caller's own callback signature.
        if (gmc2Url.isNullOrEmpty()) {
            val message = "$key is null or empty"
            Log.e(TAG, message)
            // The callback runs synchronously, before any request, with the converter applied to
            // an empty byte array as its second argument; returning null lets callers stop with
            // "?: return".
            callback(Result(65538, TermsListener.RESULT_FAILED_EMPTY_URL.first, message), converter("".toByteArray(Charset.defaultCharset())))
            return null
        }

        return gmc2Url
    }

    /*
     * 약관동의 목록을 불러옵니다.
     */
    override fun requestAgreementList(callback: (Result, TermsNetwork.TermsResult<Map<String, Boolean>>?) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_AGREEMENT_URL, callback, TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP) ?: return

        // With base B this yields B/agreement/multiple?playerId=P&gameCode=G; appendQueryParameter
        // encodes the values.
        val urlBuilder = Uri.parse(baseUrl).buildUpon()
                .appendPath("agreement")
                .appendPath("multiple")

        val session = SessionImpl.getInstance()
        // A null player id is sent as an empty parameter rather than left out.
        val url = urlBuilder.appendQueryParameter("playerId", session.playerID ?: "")
                .appendQueryParameter("gameCode", Configuration.getGameCode())
                .build()
                .toString()

        val networkHelper = NetworkHelper(url,
                "GET",
                TermsNetwork.Converters.CONVERTER_AGREEMENT_MAP)

        networkHelper.execute(callback)
    }

    /*
     * 약관정보 목록을 불러옵니다.
     */
    override fun requestMultipleTerms(callback: (Result, TermsNetwork.TermsResult<List<TermsData>>?) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_TERMS_URL, callback, TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST) ?: return

        // The game code goes into the path as game/{gameCode}/terms; appendPath encodes the
        // segment.
        val url = Uri.parse(baseUrl).buildUpon()
                .appendPath("game")
                .appendPath(Configuration.getGameCode())
                .appendPath("terms")
                .appendQueryParameter("country", getCountryCode())
                .appendQueryParameter("locale", getLocale())
                .build()
                .toString()

        val networkHelper = NetworkHelper(url,
                "GET",
                TermsNetwork.Converters.CONVERTER_TERMS_DATA_LIST)

        networkHelper.execute(callback)
    }

    /*
     * 약관정보를 불러옵니다.
     */
    override fun requestSingleTerms(termsCode: String, callback: (Result, TermsNetwork.TermsResult<TermsData>?) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_TERMS_URL, callback, TermsNetwork.Converters.CONVERTER_TERMS_DATA) ?: return

        // termsCode is appended as one encoded segment, so a "/" inside it does not add another
        // path level.
        val url = Uri.parse(baseUrl).buildUpon()
                .appendPath("game")
                .appendPath(Configuration.getGameCode())
                .appendPath("terms")
                .appendPath(termsCode)
                .appendQueryParameter("country", getCountryCode())
                .appendQueryParameter("locale", getLocale())
                .build()
                .toString()

        val networkHelper = NetworkHelper(url,
                "GET",
                TermsNetwork.Converters.CONVERTER_TERMS_DATA)

        networkHelper.execute(callback)
    }

    /*
     * 약관동의 정보를 전송합니다.
     */
    override fun postAgreementList(agreementMap: Map<String, Boolean>, callback: (Result, JSONObject?) -> Unit) {
        val baseUrl = getUrlOrEmptyUrlCallback(GMC2_AGREEMENT_URL, callback, NetworkHelper.CONVERTER_JSON_OBJECT) ?: return

        // The POST goes to the same agreement/multiple path as requestAgreementList; here the
        // player and game go in the body, not the query.
        val url = Uri.parse(baseUrl).buildUpon()
                .appendPath("agreement")
                .appendPath("multiple")
                .build()
                .toString()

        val agreementArray = JSONArray()
        // Each entry becomes {"type": key, "agreementFlag": "Y" or "N"}, e.g. "privacy" to true
        // gives {"type":"privacy","agreementFlag":"Y"}; an empty map gives an empty array.
        agreementMap.forEach { (type, flag) ->
            val agreement = JSONObject().apply {
                put("type", type)
                put("agreementFlag", if (flag) "Y" else "N")
            }
            agreementArray.put(agreement)
        }

        val body = JSONObject().apply {
            val session = SessionImpl.getInstance()
            put("playerId", session.playerID ?: "")
            put("gameCode", Configuration.getGameCode())
            // The array is never null here, so putOpt always adds it, even when it is empty.
            putOpt("agreementList", agreementArray)
        }

        val networkHelper = NetworkHelper(url,
                "POST",
                NetworkHelper.CONVERTER_JSON_OBJECT)

        // This execute overload also takes the JSON body that is sent with the POST.
        networkHelper.execute(body, callback)
    }
}
