/*
 * Singleton that shows the multiple-terms dialog and supplies the TermsCommand hooks for loading,
 * storing and checking multiple-terms data. show validates the activity and current state, then
 * either calls showImmediately or, while the session is not ready, queues it on the session.
 * showImmediately hands this object to getTermsData and, on success, creates the dialog, whose
 * dismiss listener reports the outcome and clears multipleTermsDialog. isWaitingGMC2Loaded blocks
 * repeated show calls until the queued block runs.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.content.res.Configuration

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.TermsListener

internal object MultipleTermsManager: TermsOfServiceManager(), TermsCommand {

    private val TAG = MultipleTermsManager::class.java.name

    private var isWaitingGMC2Loaded = false
    private var apiCode: Int = -1000

    /**
     * 멀티 약관 Dialog
     */
    private var multipleTermsDialog: MultipleTermsDialog? = null

    @JvmStatic
    fun onConfigurationChanged(newConfig: Configuration) {
        multipleTermsDialog?.run {
            if(isShowing) {
                onConfigurationChanged(newConfig)
            }
        }
    }

    @JvmStatic
    fun onResume() {
        multipleTermsDialog?.onForeground()
    }

    @JvmStatic
    fun onStop() {
        multipleTermsDialog?.onBackground()
    }

    /**
     * Checks run in a fixed order: a missing activity, then a visible dialog, then an already
     * queued show. Each ends with onFailed before any session work starts.
     */
    @JvmStatic
    fun show(listener: TermsListener?) {
        val activity = ActivityManager.getInstance().activity
        if(activity == null) {
            onFailed(listener, TermsListener.RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            return
        }

        multipleTermsDialog?.run {
            if(isShowing) {
                onFailed(listener, TermsListener.RESULT_FAILED_ALREADY_SHOWING, 'w')
                return
            }
        }

        if(isWaitingGMC2Loaded) {
            onFailed(listener, TermsListener.RESULT_FAILED_API_ALREADY_CALLED, 'd')
            return
        }

        val sessionStatus = SessionImpl.getInstance().status
        when(sessionStatus) {
            // INITIALIZING only waits for the ongoing initialization, while NONE also starts it.
            // The flag is cleared inside the queued block before showImmediately, so later calls
            // are accepted again.
            SessionStatus.NONE, SessionStatus.INITIALIZING -> {
                Log.d(TAG, "session not initialized. waiting...")

                isWaitingGMC2Loaded = true

                SessionImpl.getInstance().queue.add Joiner@{
                    Log.d(TAG, "reserved show start")

                    isWaitingGMC2Loaded = false
                    showImmediately(activity, listener)
                }

                if(sessionStatus == SessionStatus.NONE) {
                    SessionImpl.getInstance().initialize()
                }

                return
            }
            else -> { }
        }

        showImmediately(activity, listener)
    }

    private fun showImmediately(activity: Activity, listener: TermsListener?) {
        // Re-checked because the queued block also reaches this point; any status ordered before
        // INITIALIZED fails, with the callback posted to the UI thread.
        if(SessionImpl.getInstance().status < SessionStatus.INITIALIZED) {
            activity.runOnUiThread {
                onFailed(listener, TermsListener.RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            }
            return
        }

        // Results are compared by their first value. A value greater than RESULT_CLOSED_SUCCESS is
        // reported as a close with no agreement map, and a smaller one as a failure. Only an equal
        // value goes on to open the dialog.
        getTermsData(activity, this) terms@ { result, termsDataList ->
            if(result.first > TermsListener.RESULT_CLOSED_SUCCESS.first) {
                onClosed(listener, result, null, 'i')
                return@terms
            }

            if(result.first != TermsListener.RESULT_CLOSED_SUCCESS.first) {
                onFailed(listener, result, 'e')
                return@terms
            }

            if(activity.isFinishing) {
                onFailed(listener, TermsListener.RESULT_FAILED_ACTIVITY_FINISHING, 'w')
                return@terms
            }

            // The dialog state is checked again inside the callback, after the terms data has been
            // obtained.
            multipleTermsDialog?.run {
                if(isShowing) {
                    onFailed(listener, TermsListener.RESULT_FAILED_ALREADY_SHOWING, 'w')
                    return@terms
                }
            }

            if(termsDataList == null) {
                Log.e(TAG, "getTermsData succeed but termsDataList is null")

                onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, 'e')
                return@terms
            }

            multipleTermsDialog = MultipleTermsDialog(activity, termsDataList).apply {
                // A non-null agreementMap is reported as RESULT_CLOSED_SUCCESS with that map, and
                // null as canceled. Clearing the reference lets the next show proceed.
                setOnDismissListener {
                    agreementMap?.let {
                        onClosed(listener, TermsListener.RESULT_CLOSED_SUCCESS, it, 'd')
                    } ?: run {
                        onFailed(listener, TermsListener.RESULT_FAILED_CANCELED, 'd')
                    }

                    multipleTermsDialog = null
                }

                show()

                listener?.onOpened()
            }
        }
    }

    /**
     * Each terms code maps to its isRequired flag, so a required A and an optional B give {A=true,
     * B=false}.
     */
    override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
        return termsDataList.map { it.termsCode to it.isRequired }.toMap()
    }

    override fun getApiCode(): Int = apiCode

    override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData>? {
        return dataManager.getMultipleTerms()
    }

    override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
        return dataManager.hasTermsData()
    }

    /**
     * Every terms code needs an entry, and required ones must be true. With required A and
     * optional B, {A=true, B=false} passes, while {A=true} fails because B is missing.
     */
    override fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean {
        return termsDataList.all { data -> agreementMap[data.termsCode]?.let { agreed -> !data.isRequired || agreed } ?: false }
    }

    /**
     * A missing or empty termsMigrationCountry falls back to KR,JP, and ALL in any case matches
     * every country. Otherwise entries are split on commas, trimmed and compared
     * case-insensitively with joinedCountryCode, or countryCode when that is null. For example, "
     * kr , JP" matches KR.
     */
    fun isMigrationCountry(): Boolean {
        val migrationCountryListString = SessionImpl.getInstance().getUrl("termsMigrationCountry").apply {
            Log.d(TAG, "termsMigrationCountry : $this")
        }.takeIf {
            it.isNullOrEmpty().not()
        } ?: "KR,JP"

        if(migrationCountryListString.equals("ALL", true)) {
            return true
        }

        val session = SessionImpl.getInstance()
        val currentCountryCode = session.joinedCountryCode ?: session.countryCode ?: ""

        migrationCountryListString.split(",").map {
            it.trim()
        }.forEach {
            if(it.equals(currentCountryCode, true)) {
                Log.d(TAG, "$currentCountryCode is migration country")
                return true
            }
        }

        Log.d(TAG, "$currentCountryCode is not migration country")
        return false
    }

    /**
     * True only for a migration country whose legacy terms were agreed.
     */
    override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
        if(isMigrationCountry().not()) {
            return false
        }

        val legacyTermsAgreed = dataManager.isLegacyTermsAgreed()
        Log.d(TAG, "legacyTermsAgreed : $legacyTermsAgreed")
        return legacyTermsAgreed
    }

    override fun removeLegacyPreferences(dataManager: TermsDataManager) {
        dataManager.removeLegacyTermsAgreement()
    }

    override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
        TermsNetwork.requestMultipleTerms { result, termsResult ->
            onRequestTermsDataList(result, termsResult)
        }
    }

    override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
        dataManager.setMultipleTerms(termsDataList)
    }
}
