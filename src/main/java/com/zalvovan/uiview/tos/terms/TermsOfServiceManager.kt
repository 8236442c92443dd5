/*
 * Loads terms-of-service data and agreement state, decides whether the user still has terms to
 * accept, and records agreements locally and on the server. getTermsData runs getTermsDataSync on
 * the shared threadPool and hands its result back on the main looper as a Handler message, which
 * toResultAndTermsDataList unpacks. getTermsDataSync migrates legacy state first. It then uses
 * cached terms (refreshing them in the background) or fetches them, and checks local and then
 * server agreements before returning terms to show. The companion holds the three-thread pool plus
 * helpers for agreements and push permission, which write through TermsDataManager.
 */
package com.zalvovan.uiview.tos.terms

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.zalvovan.Log
import com.zalvovan.Push
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.util.concurrent.Executors

internal abstract class TermsOfServiceManager {
    /**
     * Each subclass supplies this offset. TermsListener.from combines it with a result before
     * listeners see it, and the background refresh log adds it to the raw code.
     */
    protected abstract fun getApiCode(): Int

    protected fun getTermsData(
        context: Context,
        termsCommand: TermsCommand,
        onGetTermsData: (Pair<Int, String>, List<TermsData>) -> Unit
    ) {
        // The Handler is bound to the main looper, so onGetTermsData always runs on the main
        // thread, whichever pool thread produced the data.
        val handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                val (codeAndMessage, list) = toResultAndTermsDataList(msg.obj)
                onGetTermsData(codeAndMessage, list)
                return true
            }
        })

        // The whole synchronous chain runs on a pool thread. Its Pair becomes msg.obj with what 0,
        // and the callback decodes it by cast rather than by type.
        threadPool.execute(object : Runnable {
            override fun run() {
                val termsDataResult = getTermsDataSync(context, termsCommand)
                handler.sendMessage(handler.obtainMessage(0, termsDataResult))
            }
        })
    }

    /**
     * The listener may be null: the mapped result is still logged, at the level chosen by
     * logCharacter.
     */
    protected fun onClosed(
        listener: TermsListener?,
        result: Pair<Int, String>,
        updatedAgreementMap: Map<String, Boolean>?,
        logCharacter: Char
    ) {
        val codeAndMessage = TermsListener.from(result, getApiCode())
        log(logCharacter, "onClosed : [${codeAndMessage.first}] ${codeAndMessage.second}")

        listener?.onClosed(codeAndMessage.first, codeAndMessage.second, updatedAgreementMap)
    }

    /**
     * The exception is passed to the listener unchanged and defaults to null when the caller has
     * none.
     */
    protected fun onFailed(
        listener: TermsListener?,
        result: Pair<Int, String>,
        logCharacter: Char,
        exception: Any? = null
    ) {
        val codeAndMessage = TermsListener.from(result, getApiCode())
        log(logCharacter, "onFailed : [${codeAndMessage.first}] ${codeAndMessage.second}")

        listener?.onFailed(codeAndMessage.first, codeAndMessage.second, exception)
    }

    /**
     * Returns the result plus a list that is non-null only when terms must be shown. Every failure
     * or "no need to show" outcome pairs its code with null.
     */
    private fun getTermsDataSync(
        context: Context,
        termsCommand: TermsCommand
    ): Pair<Pair<Int, String>, List<TermsData>?> {
        val resultAndMigration = migrate(context, termsCommand)
        // A migration that ran and succeeded has already stored agreements from legacy
        // preferences, so the user is reported as already agreed.
        if (resultAndMigration.first == TermsListener.RESULT_CLOSED_SUCCESS.first) {
            return TermsListener.RESULT_CLOSED_ALREADY_AGREED to null
        }

        // Any code other than the NO_NEED_MIGRATION sentinel is a failure from the migration's
        // terms request and is returned as is.
        if (resultAndMigration.first != NO_NEED_MIGRATION.first) {
            return resultAndMigration to null
        }

        val termsDataManager = TermsDataManager.with(context)
        // Read before the existence check, but only the cached branch uses it.
        val localTermsDataListOrEmpty = termsCommand.getLocalTermsDataList(termsDataManager)
        val termsDataList = if (!termsCommand.hasLocalTermsDataList(termsDataManager)) {
            Log.d(TAG, "localTermsDataList is not exist")

            // With no cache, the terms must be fetched now. A failed fetch ends the method with
            // that fetch's own code and a null list.
            val requestTermData = requestTermsListAndSave(context, termsCommand)
            val (requestResult, termsDataList) = requestTermData
            if (requestResult.first == TermsListener.RESULT_CLOSED_SUCCESS.first) {
                termsDataList!!
            } else {
                return requestTermData
            }
        } else {
            Log.d(TAG, "localTermsDataList is exist")

            // With a cache, the cached list is used at once and a refresh runs on the pool. Its
            // result is only logged, so a failed refresh leaves the cache and this call's outcome
            // unchanged.
            threadPool.execute(object : Runnable {
                override fun run() {
                    val requestTermData = requestTermsListAndSave(context, termsCommand)
                    val requestResult = requestTermData.first
                    val termsDataList = requestTermData.second
                    Log.d(
                        TAG,
                        "requestTerms background : [${requestResult.first + getApiCode()}] ${requestResult.second}\n" +
                                "${termsDataList?.joinToString("\n")}"
                    )
                }
            })

            localTermsDataListOrEmpty
        }

        Log.d(TAG, "termsDataList : \n$termsDataList")

        // Covers a server reply of RESPONSE_TERMS_EMPTY as well as a list emptied by the validity
        // filter.
        if (termsDataList.isEmpty()) {
            return TermsListener.RESULT_CLOSED_TERMS_EMPTY to null
        }

        // Copies the stored agreements into a map. A value that optBoolean cannot read as a
        // boolean becomes false.
        val localAgreementOrEmpty = termsDataManager.getLocalAgreement()
        val localAgreementMap = hashMapOf<String, Boolean>().apply {
            localAgreementOrEmpty.keys().forEach {
                this[it] = localAgreementOrEmpty.optBoolean(it, false)
            }
        }
        // When local agreements already satisfy the command, no server request is made.
        if (termsCommand.isAlreadyAgreed(termsDataList, localAgreementMap)) {
            return TermsListener.RESULT_CLOSED_ALREADY_AGREED to null
        }

        // Server agreements are fetched synchronously. Network and server failures are moved down
        // by 200, while the terms request moves its codes down by 100, so callers can tell which
        // request failed.
        val agreementResponse = WebViewUtil.toSync<
                Pair<Pair<Int, String>, Map<String, Boolean>?>
                > { continuation ->
            requestAgreementListAndSave(context) { result, agreementMap ->
                continuation.submit(
                    if (result.first == TermsListener.RESULT_FAILED_NETWORK_ERROR.first
                        || result.first == TermsListener.RESULT_FAILED_SERVER_FAILED.first
                    ) {
                        result.first - 200 to result.second
                    } else {
                        result
                    } to agreementMap
                )
            }
        }
        // A null response means the synchronous wrapper produced nothing, which is reported as an
        // unknown error.
        if (agreementResponse != null) {
            val (result, serverAgreementMapOrNull) = agreementResponse
            // A missing server map counts as empty, so isAlreadyAgreed finds nothing agreed and
            // the terms are shown.
            val serverAgreementMap = serverAgreementMapOrNull ?: hashMapOf()
            return if (result.first == RESPONSE_SUCCESS
                || result.first == RESPONSE_AGREEMENT_EMPTY
            ) {
                if (termsCommand.isAlreadyAgreed(termsDataList, serverAgreementMap)) {
                    TermsListener.RESULT_CLOSED_ALREADY_AGREED to null
                } else {
                    // This is the only path that returns the terms list for display.
                    TermsListener.RESULT_CLOSED_SUCCESS to termsDataList
                }
            } else {
                result to null
            }
        } else {
            val errorResult = TermsListener.RESULT_FAILED_UNKNOWN_ERROR to null
            Log.e(TAG, "WebViewUtil.toSync(requestAgreementList) failed")
            return errorResult
        }
    }

    /**
     * Returns the sentinel when the command needs no migration. Otherwise it fetches terms, turns
     * legacy state into an agreement map, stores and posts it, then removes the legacy
     * preferences.
     */
    private fun migrate(context: Context, termsCommand: TermsCommand): Pair<Int, String> {
        val termsDataManager = TermsDataManager.with(context)
        if (!termsCommand.isRequiredMigration(termsDataManager)) {
            Log.d(TAG, "No need to migrate")
            return NO_NEED_MIGRATION
        }

        Log.d(TAG, "migration start")

        val (requestResult, termsDataList) = requestTermsListAndSave(context, termsCommand)
        // Any non-zero code from the fetch counts as failure. The legacy preferences stay in
        // place, so the migration runs again on the next call.
        if (requestResult.first != 0) {
            return requestResult
        } else if (termsDataList == null) {
            Log.e(TAG, "requestTermsListAndSave succeed but termsDataList is null")
            return TermsListener.RESULT_FAILED_UNKNOWN_ERROR
        }

        val agreementMapForMigration = termsCommand.getAgreementMapForMigration(termsDataList)
        // Local storage is written at once while the post to the server is asynchronous. A failed
        // post does not change the migration result, and retryPostAgreementList can resend it
        // later.
        agree(context, agreementMapForMigration)

        // Legacy data is removed only after the agreements have been saved, so nothing is lost if
        // an earlier step returns.
        termsCommand.removeLegacyPreferences(termsDataManager)

        return TermsListener.RESULT_CLOSED_SUCCESS
    }

    private fun requestTermsListAndSave(
        context: Context,
        termsCommand: TermsCommand
    ): Pair<
            Pair<Int, String>,
            List<TermsData>?
            > {
        // Returns the success pair with the saved list, or an error code with null. Codes are
        // shifted here but not offset by getApiCode.
        val requestResponse = WebViewUtil.toSync<
                Pair<Result, TermsNetwork.TermsResult<MutableList<TermsData>>>
                > { continuation ->
            termsCommand.requestTermsDataList { result, termsResult ->
                continuation.submit(result to termsResult)
            }
        }

        val errorResult = if (requestResponse != null) {
            val (result, termsResult) = requestResponse
            val termsDataList = termsResult.resultData
            val termsJson = termsResult.json

            // Moves a failure code down by 100 and puts the raw result and JSON into the message.
            // For example, a server failure code X is reported as X - 100.
            val toRequestTermsError = { failedCode: Pair<Int, String> ->
                failedCode.first - 100 to "requestTerms ${failedCode.second}\n$result\n$termsJson"
            }

            if (result.isSuccess) {
                // RESPONSE_TERMS_EMPTY (-1) is accepted like success. Its list is then saved, and
                // getTermsDataSync reports the terms as empty.
                if (termsResult.resultCode == RESPONSE_SUCCESS
                    || termsResult.resultCode == RESPONSE_TERMS_EMPTY
                ) {
                    // Invalid entries are removed from the server's list in place before saving,
                    // so the cache and the returned list hold only valid terms.
                    termsDataList.removeAll {
                        !it.isValid
                    }

                    termsCommand.saveLocalTermsDataList(
                        TermsDataManager.with(context),
                        termsDataList
                    )

                    return TermsListener.RESULT_CLOSED_SUCCESS to termsDataList
                } else {
                    toRequestTermsError(TermsListener.RESULT_FAILED_SERVER_FAILED)
                }
            } else {
                // An empty-URL failure keeps its own detail code and message without the 100
                // shift.
                if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                    Pair(result.detailCode, result.message)
                } else {
                    toRequestTermsError(TermsListener.RESULT_FAILED_NETWORK_ERROR)
                }
            }
        } else {
            Log.e(TAG, "WebViewUtil.toSync(requestTermsDataList) failed")
            TermsListener.RESULT_FAILED_UNKNOWN_ERROR
        }

        return errorResult to null
    }

    @Suppress("UNCHECKED_CAST")
    private fun toResultAndTermsDataList(obj: Any): Pair<
            Pair<Int, String>,
            List<TermsData>
            > {
        // msg.obj is untyped, so every level is cast safely. A malformed result pair becomes
        // RESULT_FAILED_UNKNOWN_ERROR.
        val resultAndTermsDataList = obj as? Pair<*, *>
        val codeAndMessage =
            (resultAndTermsDataList?.first as? Pair<*, *>)?.let {
                val code = it.first as? Int
                val message = it.second as? String
                if (code != null && message != null) {
                    Pair(code, message)
                } else {
                    null
                }
            }
                ?: run {
                    Log.e(TAG, "Handler message parsing failed")
                    TermsListener.RESULT_FAILED_UNKNOWN_ERROR
                }
        // A null list from a failure path becomes an empty list, and any element that is not
        // TermsData is dropped, so the callback never receives null.
        val termsDataList =
            (resultAndTermsDataList?.second as? MutableList<*>)
                ?.mapNotNull { it as? TermsData } ?: listOf()
        return codeAndMessage to termsDataList
    }

    companion object {
        val TAG = TermsOfServiceManager::class.java.name

        /**
         * Internal code 1 tells getTermsDataSync that migrate did nothing. It is never passed to
         * listeners.
         */
        private val NO_NEED_MIGRATION = 1 to "No need to migrate"

        /**
         * Used when the stored push flag is missing or is not seven digits long.
         */
        private const val DEFAULT_PUSH_FLAG = 1000110
        private const val RESPONSE_TERMS_EMPTY = -1
        private const val RESPONSE_SUCCESS = 0
        /**
         * A server result code that both agreement checks accept in the same way as
         * RESPONSE_SUCCESS.
         */
        private const val RESPONSE_AGREEMENT_EMPTY = 30001

        /**
         * Shared by getTermsData, the background terms refresh and the post retries. A retry
         * blocks one of the three threads for its full sleep.
         */
        internal val threadPool = Executors.newFixedThreadPool(3)

        /**
         * An empty map is skipped. The player ID is captured now, so a later retry can check
         * whether the same player is still signed in.
         */
        internal fun postAgreementList(context: Context, agreementMap: Map<String, Boolean>) {
            if (agreementMap.isEmpty()) {
                Log.d(TAG, "agreementMap is empty")
                return
            }

            val session = SessionImpl.getInstance()
            val playerID = session.playerID

            TermsNetwork.postAgreementList(agreementMap) { result, json ->
                if (result.isSuccess) {
                    // A missing errorCode reads as -1 and is logged as a failure.
                    val errorCode = json.optInt("errorCode", -1)
                    if (errorCode == 0) {
                        // Server agreement is recorded only when the server reports errorCode 0,
                        // so unconfirmed entries stay visible to retryPostAgreementList.
                        TermsDataManager.with(context).updateServerAgreement(agreementMap)
                    } else {
                        Log.e(
                            TAG,
                            "postAgreementList failed : [$errorCode] ${json.optString("errorMessage")}\n" +
                                    json.optString("errorCause")
                        )
                    }
                } else if (result.code == 65540
                    || result.code == 65539
                ) {
                    // Retry after a minute, only if the same player is still signed in
                    threadPool.execute(object : Runnable {
                        override fun run() {
                            try {
                                // An interrupted sleep is only printed, and the player check still
                                // runs immediately.
                                Thread.sleep(60000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                            val currentSession = SessionImpl.getInstance()
                            if (currentSession.playerID != playerID) {
                                Log.w(TAG, "retry postAgreementList stopped")
                                return
                            }

                            Log.d(TAG, "retry postAgreementList")
                            // Each retry calls the full method again, so it can schedule yet
                            // another retry if the same codes come back.
                            postAgreementList(context, agreementMap)
                        }
                    })
                }
            }
        }

        fun agree(context: Context, termsCode: String, isAgreed: Boolean) {
            // Wraps one terms code in a single-entry map.
            agree(context, mapOf(termsCode to isAgreed))
        }

        fun agree(context: Context, agreementMap: Map<String, Boolean>) {
            // Local storage is written before the post, so it reflects the user's choice even if
            // the server call fails.
            TermsDataManager.with(context).updateLocalAgreement(agreementMap)
            postAgreementList(context, agreementMap)
        }

        /**
         * Codes are passed unshifted here, and getTermsDataSync applies its own shift. On success
         * the same map is written to both local and server storage before the listener runs.
         */
        internal fun requestAgreementListAndSave(
            context: Context,
            listener:
                (Pair<Int, String>, Map<String, Boolean>?) -> Unit
        ) {
            TermsNetwork.requestAgreementList { result: Result, termsResult: TermsNetwork.TermsResult<Map<String, Boolean>> ->
                val toRequestAgreementError = { failedCode: Pair<Int, String> ->
                    failedCode.first to
                            "requestAgreement ${failedCode.second}\n$result\n${termsResult.json}"
                }

                if (result.isSuccess) {
                    if (termsResult.resultCode == RESPONSE_SUCCESS
                        || termsResult.resultCode == RESPONSE_AGREEMENT_EMPTY
                    ) {
                        val agreementMap = termsResult.resultData
                        val termsDataManager = TermsDataManager.with(context)
                        termsDataManager.updateLocalAgreement(agreementMap)
                        termsDataManager.updateServerAgreement(agreementMap)
                        listener(TermsListener.RESULT_CLOSED_SUCCESS, agreementMap)
                    } else {
                        listener(
                            toRequestAgreementError(TermsListener.RESULT_FAILED_SERVER_FAILED),
                            null
                        )
                    }
                } else {
                    listener(
                        if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                            Pair(result.detailCode, result.message)
                        } else {
                            toRequestAgreementError(TermsListener.RESULT_FAILED_NETWORK_ERROR)
                        },
                        null
                    )
                }
            }
        }

        /**
         * The answer comes from local storage when it holds the code. Otherwise it comes from the
         * server, and that response also refreshes both stores.
         */
        fun getAgreement(
            termsCode: String,
            onGetAgreement: (
                resultCodeAndMessage: Pair<Int, String>,
                isAgreed: Boolean?
            ) -> Unit
        ) {
            val activityManager = ActivityManager.getInstance()
            val context = activityManager.getApplicationContext()
            if (context != null) {
                val termsDataManager = TermsDataManager.with(context)
                val localAgreement = termsDataManager.getLocalAgreement()

                // isNull is checked before optBoolean, so a code with no local entry falls through
                // to the server rather than reading as false.
                if (!localAgreement.isNull(termsCode)) {
                    val isAgreed = localAgreement.optBoolean(termsCode, false)
                    Log.d(TAG, "[LocalAgreement] $termsCode : $isAgreed")
                    onGetAgreement(TermsListener.RESULT_CLOSED_SUCCESS, isAgreed)
                } else {
                    requestAgreementListAndSave(context) { result, agreementMap ->
                        val isAgreed = agreementMap?.get(termsCode)
                        Log.d(TAG, "[ServerAgreement] $termsCode : $isAgreed")
                        // Results from this path use the fixed offset -5000 instead of a
                        // subclass's getApiCode.
                        onGetAgreement(TermsListener.from(result, -5000), isAgreed)
                    }
                }
            } else {
                // Without an application context, neither storage nor network is used, and the
                // caller gets the not-create-session result with null.
                Log.w(TAG, "context is null")
                TermsListener.companion.apply {
                    onGetAgreement(
                        from(
                            TermsListener.RESULT_FAILED_NOT_CRATE_SESSION,
                            -5000),
                        null
                    )
                }
            }
        }

        /**
         * Without a game token, the choice is only written to the push preferences. With a token,
         * the push library is called directly. A null Session counts as having no token.
         */
        fun setInitialPushAllow(
            isNoticeAgreed: Boolean?,
            isAdvertisementAgreed: Boolean?,
            isNightAgreed: Boolean?
        ) {
            val session = Session.getInstance()
            val gameToken = session?.gameToken
            if (gameToken.isNullOrEmpty()) {
                savePushAllowToPushKit(isNoticeAgreed, isAdvertisementAgreed, isNightAgreed)
            } else {
                setPushAllow(isNoticeAgreed, isAdvertisementAgreed, isNightAgreed)
            }
        }

        private fun savePushAllowToPushKit(
            isNoticeAgreed: Boolean?,
            isAdvertisementAgreed: Boolean?,
            isNightAgreed: Boolean?
        ) {
            // Without an application context, nothing is written.
            val context = ActivityManager.getInstance().getApplicationContext()
            if (context == null) {
                Log.d(TAG, "context is null")
                return
            }
            val sharedPreferences = context.getSharedPreferences(
                "marblePush.ko_Kr.real", Context.MODE_PRIVATE
            )

            val flag = sharedPreferences.getInt(
                "pushAllowFlag",
                -1
            ).let {
                // A flag of -1 or any length other than seven digits, such as a negative or
                // six-digit value, is replaced by DEFAULT_PUSH_FLAG.
                if (it == -1 || it.toString().length != 7) {
                    DEFAULT_PUSH_FLAG
                } else {
                    it
                }
            }

            // First four digits are kept, the last three hold the notice/advertisement/night flags
            val flag3 = flag.toString().slice(0..3)
            // With a seven-digit flag this yields three single digits. For example, 1000110 with
            // notice false, advertisement null and night true becomes [1,1,0] then [0,1,1], saved
            // as 1000011.
            val flags = flag.toString().substring(4)
                .map { it.toString().toInt() }
                .toMutableList()
            listOf(isNoticeAgreed, isAdvertisementAgreed, isNightAgreed).forEachIndexed { index, value ->
                flags[index] = when (value) {
                    true -> 1
                    false -> 0
                    // Null leaves that position's stored digit unchanged.
                    null -> flags[index]
                }
            }
            val pushAllowFlag = "$flag3${flags.joinToString("")}".toInt()
            Log.d(TAG, "pushAllowFlag : $pushAllowFlag")
            // pushInfo is cleared to an empty string in the same edit that stores the new flag.
            sharedPreferences.edit()
                .putString("pushInfo", "")
                .putInt("pushAllowFlag", pushAllowFlag)
                .apply()
        }

        private fun setPushAllow(
            isNoticeAgreed: Boolean?,
            isAdvertisementAgreed: Boolean?,
            isNightAgreed: Boolean?
        ) {
            // Each push library is detected by class lookup at run time. A missing class is logged
            // and then skipped.
            val isCorePushExist = try {
                Class.forName("com.zalvovan.Push")
                true
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "Core Push not exist")
                false
            }

            val isPushNotificationExist = try {
                Class.forName("com.zalvovan.pushnotification.PushNotification")
                true
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "PushNotification not exist")
                false
            }

            // Only logs the result. Callers get no feedback from either push library call.
            val onSetPushAllow: (Result?) -> Unit = { result ->
                if (result == null) {
                    Log.e(TAG, "push set allow failed: result is null")
                } else if (result.isSuccess()) {
                    Log.i(TAG, "push set allow success")
                } else {
                    Log.e(
                        TAG,
                        "push set allow failed: ${result.code}, detail: ${result.detailCode}, message: ${result.message}"
                    )
                }
            }

            // PushNotification takes priority, and Push is used only when PushNotification is
            // absent.
            if (isPushNotificationExist) {
                Log.d(TAG, "PushNotification.setAllowPushNotification")

                val context = ActivityManager.getInstance().getApplicationContext()
                // Unlike the Push branch, this one needs an application context and returns
                // without a call when there is none.
                if (context == null) {
                    Log.d(TAG, "context is null")
                    return
                }

                // Null maps to NONE, which leaves that setting to the library rather than turning
                // it on or off.
                val toCorePushType: (Boolean?) -> PushNotification.AllowType = {
                    when (it) {
                        null -> PushNotification.AllowType.NONE
                        true -> PushNotification.AllowType.ON
                        false -> PushNotification.AllowType.OFF
                    }
                }

                PushNotification.setAllowPushNotification(
                    context,
                    PushNotification.AllowTypes(
                        toCorePushType(isNoticeAgreed),
                        toCorePushType(isAdvertisementAgreed),
                        toCorePushType(isNightAgreed)
                    ),
                    onSetPushAllow
                )
            } else if (isCorePushExist) {
                Log.d(TAG, "Push.setAllowPushNotification")

                val toCorePushType: (Boolean?) -> Push.AllowPushNotification = {
                    when (it) {
                        null -> Push.AllowPushNotification.NONE
                        true -> Push.AllowPushNotification.ON
                        false -> Push.AllowPushNotification.OFF
                    }
                }

                Push.setAllowPushNotification(
                    toCorePushType(isNoticeAgreed),
                    toCorePushType(isAdvertisementAgreed),
                    toCorePushType(isNightAgreed),
                    onSetPushAllow
                )
            } else {
                // With neither library present, the choice is only logged and is not stored
                // anywhere.
                Log.e(TAG, "Push Kit not exist")
            }
        }

        /**
         * Resends only codes that are agreed locally but not on the server. Local refusals are
         * never resent, and an empty result is skipped by postAgreementList.
         */
        fun retryPostAgreementList(context: Context) {
            val localAgreement = TermsDataManager.with(context).getLocalAgreement()
            val serverAgreement = TermsDataManager.with(context).getServerAgreement()
            val postAgreementList = hashMapOf<String, Boolean>()

            localAgreement.keys().forEach {
                val isLocalAgreed = localAgreement.optBoolean(it, false)
                val isServerAgreed = serverAgreement.optBoolean(it, false)
                if (isLocalAgreed && !isServerAgreed) {
                    postAgreementList[it] = true
                }
            }

            postAgreementList(context, postAgreementList)
        }

        private fun log(
            logCharacter: Char,
            msg: String
        ) {
            // Characters other than d, w, i and e log nothing.
            when (logCharacter) {
                'd' -> Log.d(TAG, msg)
                'w' -> Log.w(TAG, msg)
                'i' -> Log.i(TAG, msg)
                'e' -> Log.e(TAG, msg)
            }
        }
    }
}
