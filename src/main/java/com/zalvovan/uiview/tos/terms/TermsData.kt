/*
 * Models one terms-of-service entry parsed from JSON, turning "Y" flags into booleans, and writes
 * it back in the same shape through toJsonObject so stored copies round-trip. The agree and
 * disagree notices are kept raw and filled in on each read of agreedMessage or disagreedMessage,
 * which puts in the app name and the current date formatted for the configured language. The date
 * pattern and titleAndRequired both need a current activity from ActivityManager and fall back to
 * plain output when there is none.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

internal data class TermsData(
    val termsCode: String = "",
    val title: String = "",
    val url: String = "",
    val isRequired: Boolean = false,
    val isExistContent: Boolean = false,
    val useAgree: Boolean = false,
    val useAlert: Boolean = false,
    val originAgreedMessage: String = "",
    val originDisagreeMessage: String = ""
) {
    /**
     * Any flag whose value is not "Y" in any case, including a missing key, becomes false;
     * useNotice feeds useAlert, and agreeNotice and disagreeNotice feed the raw message fields.
     */
    constructor(json: JSONObject) : this(
        optStringNonNull(json, "termsCode"),
        optStringNonNull(json, "title"),
        optStringNonNull(json, "url"),
        (json.optString("required") ?: "").equals("Y", ignoreCase = true),
        (json.optString("contentExists") ?: "").equals("Y", ignoreCase = true),
        (json.optString("useAgree") ?: "").equals("Y", ignoreCase = true),
        (json.optString("useNotice") ?: "").equals("Y", ignoreCase = true),
        optStringNonNull(json, "agreeNotice"),
        optStringNonNull(json, "disagreeNotice")
    )

    companion object {
        private val TAG = TermsData::class.java.name

        // Turns the literal text "null", which optString can return for a JSON null, into an empty
        // string, so such a termsCode or title fails isValid instead of carrying that word.
        private fun optStringNonNull(json: JSONObject, name: String): String {
            val value = json.optString(name) ?: ""
            return if (value != "null") {
                value
            } else ""
        }
    }

    /**
     * Declared in the class body, so it is left out of equals, hashCode, toString and copy; a
     * copied or reparsed entry starts unchecked.
     */
    var checked: Boolean = false

    /**
     * Placeholders are replaced on every call, so the agreement date is the time the message is
     * read, not the time the entry was parsed.
     */
    private fun formatForTerms(original: String): String {
        var formatted = original
        val appName = Utils.getApplicationName(ActivityManager.getInstance().getApplicationContext())
        formatted = formatted.replace("{gameName}", appName)
        formatted = formatted.replace("{agreeDate}",
            getCurrentTime(ActivityManager.getInstance().getActivity()))
        return formatted
    }

    /**
     * With no activity the pattern falls back to month/day/year; otherwise it comes from a string
     * resource resolved through the locale-adjusted context. A null configured locale falls back
     * to English for both the calendar and the formatter.
     */
    private fun getCurrentTime(activity: Activity?): String {
        val locale = Configuration.getLanguage().getLocale() ?: Locale.ENGLISH
        val c = Calendar.getInstance(locale)
        val localeLanguage: String = locale.getLanguage()
        val thaiLanguage: String = Configuration.Language.THAI.getLocale().getLanguage()
        // Thai dates use the Buddhist era, 543 years ahead
        if (localeLanguage == thaiLanguage) {
            c.add(Calendar.YEAR, 543)
        }

        val dateFormat = if (activity == null) {
            "MM/dd/yyyy"
        } else {
            WebViewUtil.getLocaleContext(activity).getString(R.string.nm_terms_of_service_date_format)
        }

        val simpleDateFormat = SimpleDateFormat(dateFormat, locale)
        return simpleDateFormat.format(c.time)
    }

    val agreedMessage: String
        get() = formatForTerms(originAgreedMessage)

    val disagreedMessage: String
        get() = formatForTerms(originDisagreeMessage)

    /**
     * Appends the localized required or optional label in parentheses to the title, and returns
     * the bare title, with a warning, when no activity is available.
     */
    val titleAndRequired: String
        get() {
            val titleResId = if (isRequired) {
                R.string.nm_terms_of_service_required
            } else {
                R.string.nm_terms_of_service_optional
            }
            val activity = ActivityManager.getInstance().getActivity()
            return if (activity != null) {
                val context = WebViewUtil.getLocaleContext(activity)
                title + " (" + context.getString(titleResId) + ")"
            } else {
                Log.w(TAG, "[titleAndRequired] activity is null")
                title
            }
        }

    /**
     * Only termsCode and title are checked, so an entry with an empty url still counts as valid;
     * TermsDataManager drops invalid entries on both read and write.
     */
    val isValid: Boolean
        get() = termsCode.length > 0 && title.length > 0

    /**
     * Writes the same keys the JSON constructor reads, with booleans as "Y" or "N", so
     * TermsData(toJsonObject()) restores every field except checked.
     */
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        json.put("termsCode", termsCode)
        json.put("title", title)
        json.put("url", url)
        json.put("required", if (isRequired) "Y" else "N")
        json.put("contentExists", if (isExistContent) "Y" else "N")
        json.put("useAgree", if (useAgree) "Y" else "N")
        json.put("useNotice", if (useAlert) "Y" else "N")
        json.put("agreeNotice", originAgreedMessage)
        json.put("disagreeNotice", originDisagreeMessage)
        return json
    }
}
