package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONArray
import org.json.JSONObject

/** The terms server's requests (TermsNetworkImpl). */
internal interface ITermsNetwork {
    fun requestAgreementList(callback: (Result, TermsNetwork.TermsResult<Map<String, Boolean>>?) -> Unit)
    fun requestMultipleTerms(callback: (Result, TermsNetwork.TermsResult<List<TermsData>>?) -> Unit)
    fun requestSingleTerms(termsCode: String, callback: (Result, TermsNetwork.TermsResult<TermsData>?) -> Unit)
    fun postAgreementList(agreementMap: Map<String, Boolean>, callback: (Result, JSONObject?) -> Unit)
}

/**
 * The terms server's requests, each answered with a body: when a request has none, its converter's
 * answer for an empty body.
 */
internal object TermsNetwork {
    private val network: ITermsNetwork = TermsNetworkImpl()

    /** A response: its JSON, the server's code and message, and what the converter read from it. */
    class TermsResult<T>(val json: JSONObject, val resultCode: Int, val resultMessage: String, val resultData: T)

    object Converters {
        val CONVERTER_AGREEMENT_MAP: (ByteArray) -> TermsResult<Map<String, Boolean>> = AgreementMapConverter.INSTANCE
        val CONVERTER_TERMS_DATA_LIST: (ByteArray) -> TermsResult<List<TermsData>> = TermsDataListConverter.INSTANCE
        val CONVERTER_TERMS_DATA: (ByteArray) -> TermsResult<TermsData> = TermsDataConverter.INSTANCE

        /** The "agreementList" entries ({"type", "agreementFlag": "Y"/"N"}) by terms code. */
        fun parseAgreementMap(json: JSONObject): Map<String, Boolean> {
            val list = json.optJSONArray("agreementList") ?: JSONArray()
            return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                .associate { it.optString("type") to it.optString("agreementFlag").equals("Y", true) }
        }

        /** The terms in "resultData", or null. */
        fun parseTermsData(json: JSONObject): TermsData? = json.optJSONObject("resultData")?.let { TermsData(it) }

        /** The terms listed in "resultData". */
        fun parseTermsDataList(json: JSONObject): MutableList<TermsData> {
            val list = json.optJSONArray("resultData") ?: JSONArray()
            return (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let { data -> TermsData(data) } }.toMutableList()
        }
    }

    fun requestAgreementList(callback: (Result, TermsResult<Map<String, Boolean>>) -> Unit) =
        network.requestAgreementList { result, termsResult ->
            callback(result, termsResult ?: Converters.CONVERTER_AGREEMENT_MAP(ByteArray(0)))
        }

    fun requestMultipleTerms(callback: (Result, TermsResult<List<TermsData>>) -> Unit) =
        network.requestMultipleTerms { result, termsResult ->
            callback(result, termsResult ?: Converters.CONVERTER_TERMS_DATA_LIST(ByteArray(0)))
        }

    fun requestSingleTerms(termsCode: String, callback: (Result, TermsResult<TermsData>) -> Unit) =
        network.requestSingleTerms(termsCode) { result, termsResult ->
            callback(result, termsResult ?: Converters.CONVERTER_TERMS_DATA(ByteArray(0)))
        }

    fun postAgreementList(agreementMap: Map<String, Boolean>, callback: (Result, JSONObject) -> Unit) =
        network.postAgreementList(agreementMap) { result, json ->
            callback(result, json ?: NetworkHelper.CONVERTER_JSON_OBJECT(ByteArray(0)))
        }
}
