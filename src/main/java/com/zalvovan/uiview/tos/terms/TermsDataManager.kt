/*
 * Stores terms entries and agreement states in the default SharedPreferences, behind one
 * process-wide instance obtained through with. Terms entries are kept as JSON text under keys
 * scoped by the session country code and the configured language, either as one array for the
 * whole list or as one object per terms code. Reads parse that text back into TermsData and drop
 * invalid or unparsable entries. Agreement states are JSON objects of code-to-boolean pairs scoped
 * by player id, kept separately for local and server sources and merged on update. Legacy
 * per-player keys can only be checked and removed.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TermsDataManager private constructor(context: Context) {

    companion object {
        private val TAG = TermsDataManager::class.java.name

        @Volatile private var instance: TermsDataManager? = null
        @JvmStatic
        fun with(context: Context): TermsDataManager {
            // Double-checked locking on the volatile field creates one instance; only the first
            // caller's context opens the preferences, and later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: TermsDataManager(context).also { instance = it}
            }
        }

        /**
         * Prefers the joined country code and falls back to the session country code, then to an
         * empty string when both are missing.
         */
        private val countryCode: String
            get() {
                val session = SessionImpl.getInstance()
                val joinedCountryCode: String? = session.getJoinedCountryCode()
                return if (joinedCountryCode != null) {
                    joinedCountryCode
                } else {
                    session.getCountryCode() ?: ""
                }
            }

        private val locale: String?
            get() = Configuration.getLanguage().getValue()

        private val playerId: String
            get() {
                val session = SessionImpl.getInstance()
                val playerId: String? = session.getPlayerID()
                return playerId ?: ""
            }

        /**
         * Example: country "KR", language "ko" and code "A1" give TERMS_DATA$KRkoA1, and the
         * default empty code gives the list key TERMS_DATA$KRko. A null language is written as
         * "null" by the string template. Country and language are read on every call, so after
         * either changes, earlier entries are no longer found, though they are not removed.
         */
        private fun getTermsDataKey(termsCode: String = ""): String {
            return "TERMS_DATA${'$'}${countryCode}${locale}${termsCode}"
        }

        /**
         * A missing player id gives an empty suffix, so every session without an id shares one
         * key.
         */
        private fun getLocalAgreementKey(): String {
            return "LOCAL_AGREEMENT$playerId"
        }

        private fun getServerAgreementKey(): String {
            return "SERVER_AGREEMENT$playerId"
        }

        fun getLegacyTermsAgreementKey(): String {
            return "TERMS_OF_SERVICE$playerId"
        }

        fun getLegacyLocalLBSAgreementKey(): String {
            return "LOCAL_LBS_AGREEMENT$playerId"
        }

        private fun getLegacyServerLBSAgreementKey(): String {
            return "SERVER_LBS_AGREEMENT$playerId"
        }

    }
    private var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun get(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    private fun get(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    /**
     * apply() writes asynchronously: this preferences object sees the value at once, but it may
     * reach disk later.
     */
    private fun set(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    private fun set(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    private fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun hasTermsData(termsCode: String = ""): Boolean {
        return preferences.contains(getTermsDataKey(termsCode))
    }

    /**
     * A missing key reads as "{}" and corrupt text becomes an empty object, so callers always
     * receive a JSONObject.
     */
    private fun getAgreement(key: String): JSONObject {
        return try {
            JSONObject(get(key, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun getLocalAgreement(): JSONObject {
        return getAgreement(getLocalAgreementKey()).apply {
            Log.d(TAG, "getLocalAgreement : \n$this")
        }
    }

    fun getServerAgreement(): JSONObject {
        return getAgreement(getServerAgreementKey()).apply {
            Log.d(TAG, "getServerAgreement : \n$this")
        }
    }

    fun getMultipleTerms(): List<TermsData> {
        return try {
            // A missing list key reads as "", which JSONArray rejects, so the catch yields an
            // empty list; non-object elements and entries failing isValid are skipped.
            val rawResult = get(getTermsDataKey(), "")
            JSONArray(rawResult)
        } catch (e: JSONException) {
            JSONArray()
        }.let { array ->
            mutableListOf<TermsData>().apply {
                (0 until array.length()).forEach { index ->
                    array.optJSONObject(index)?.let {
                        TermsData(it).apply {
                            if (this.isValid) {
                                add(this)
                            }
                        }
                    }
                }
                Log.d(TAG, "getTermsDataList : \n${this.joinToString(",\n")}")
            }
        }
    }

    fun getSingleTerms(termsCode: String): TermsData? {
        return try {
            // A missing key gives "", which JSONObject rejects, so the result is null. The return
            // inside apply exits getSingleTerms itself, so an invalid entry also yields null.
            TermsData(JSONObject(get(getTermsDataKey(termsCode), ""))).apply {
                if (!this.isValid) {
                    Log.d(TAG, "termsData is not valid")
                    return null
                }
                Log.d(TAG, "getTermsData(${termsCode}) : \n$this")
            }
        } catch (e: JSONException) {
            null
        }
    }

    fun isLegacyTermsAgreed(): Boolean {
        // Any non-empty stored string counts as agreed, whatever its content.
        return get(getLegacyTermsAgreementKey(), "").length > 0
    }

    fun isLegacyLBSAgreed(): Boolean {
        return get(getLegacyLocalLBSAgreementKey(), false)
    }

    /**
     * Replaces the whole stored list after dropping invalid entries; an empty or all-invalid list
     * stores "[]".
     */
    fun setMultipleTerms(termsDataList: List<TermsData>) {
        JSONArray().apply {
            termsDataList.forEach {
                if (it.isValid) {
                    put(it.toJsonObject())
                }
            }
        }.toString().apply {
            Log.d(TAG, "setTermsDataList : \n$this")
            set(getTermsDataKey(), this)
        }
    }

    /**
     * A null or invalid entry removes the key for the given termsCode, while a valid one is stored
     * under its own data.termsCode.
     */
    fun setSingleTerms(termsCode: String, data: TermsData?) {
        if (data == null || !data.isValid) {
            Log.w(TAG, "termsData is not valid : ${data}")
            remove(getTermsDataKey(termsCode))
            return
        }
        data.toJsonObject().toString().apply {
            Log.d(TAG, "setTermsData : \n$this")
            set(getTermsDataKey(data.termsCode), this)
        }
    }

    /**
     * Merges into the stored object: keys in agreementMap overwrite, and all other keys stay.
     * Example: stored {"A":true} updated with {"B":false} becomes {"A":true,"B":false}. Corrupt
     * stored text is replaced by the map's pairs alone.
     */
    private fun updateAgreement(key: String, agreementMap: Map<String, Boolean>) {
        val json = try {
            JSONObject(get(key, "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
        agreementMap.forEach{
            json.put(it.key, it.value)
        }
        set(key, json.toString())
    }
    fun updateLocalAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateLocalAgreement : \n$agreementMap")
        updateAgreement(getLocalAgreementKey(), agreementMap)
    }
    fun updateServerAgreement(agreementMap: Map<String, Boolean>) {
        Log.d(TAG, "updateServerAgreement : \n$agreementMap")
        updateAgreement(getServerAgreementKey(), agreementMap)
    }

    fun removeLegacyTermsAgreement() {
        remove(getLegacyTermsAgreementKey())
    }

    /**
     * Clears both the local and the server legacy LBS keys, while isLegacyLBSAgreed reads only the
     * local one.
     */
    fun removeLegacyLBSAgreement() {
        remove(getLegacyLocalLBSAgreementKey())
        remove(getLegacyServerLBSAgreementKey())
    }

}
