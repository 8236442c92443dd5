/*
 * Shows a single terms-of-service document for one terms code and reports the outcome to a
 * TermsListener. show checks the code and the current activity, then hands getTermsData a
 * TermsCommand from getTermsCommand, which adapts the list-based terms flow to a single item:
 * network results, local storage and agreement maps all hold at most one TermsData. When
 * getTermsData succeeds, the item is shown in a WebView, and that view's CLOSED, FAILED and OPENED
 * events are translated into the listener's result pairs.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

internal object SingleTermsManager : TermsOfServiceManager() {

    private val TAG = SingleTermsManager::class.java.name

    const val LBS_TERMS_CODE = "location_info_ko"

    /**
     * Returned unchanged by getApiCode; nothing in this object assigns it again.
     */
    private var apiCode: Int = -2000

    override fun getApiCode() = apiCode

    fun getTermsCommand(termsCode : String) : TermsCommand {
        return object : TermsCommand {
            override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
                return when(termsCode) {
                    // Only the LBS code can have a legacy agreement to migrate; every other code
                    // reports no migration.
                    LBS_TERMS_CODE -> dataManager.isLegacyLBSAgreed()
                    else -> false
                }
            }

            override fun removeLegacyPreferences(dataManager: TermsDataManager) {
                // Removes the legacy LBS agreement whatever termsCode is.
                dataManager.removeLegacyLBSAgreement()
            }

            override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
                // Wraps the single-item response as a list of zero or one element, keeping json,
                // resultCode and resultMessage as they are.
                TermsNetwork.requestSingleTerms(termsCode) { result: Result, tr: TermsNetwork.TermsResult<TermsData> ->
                    onRequestTermsDataList(result, TermsNetwork.TermsResult(tr.json, tr.resultCode, tr.resultMessage, mutableListOf<TermsData>().also { list -> tr.resultData?.let { list.add(it) } }))
                }
            }

            override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
                // The map is empty when the list is empty or the first code is null, because
                // return@also skips the put; otherwise it is {firstCode: true}.
                return hashMapOf<String, Boolean>().also { it[termsDataList.getOrNull(0)?.termsCode ?: return@also] = true }
            }

            override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
                // Stores null when the list is empty.
                dataManager.setSingleTerms(termsCode, termsDataList.getOrNull(0))
            }

            override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
                // Returns an empty list when nothing is stored for termsCode.
                return mutableListOf<TermsData>().also { it.add(dataManager.getSingleTerms(termsCode) ?: return@also) }
            }

            override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
                return dataManager.hasTermsData(termsCode)
            }

            override fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean {
                // False for an empty list, a null code or a code missing from the map; otherwise
                // the stored Boolean.
                return agreementMap[termsDataList.getOrNull(0)?.termsCode ?: return false] ?: return false
            }
        }
    }

    @JvmStatic
    fun show(termsCode: String?, listener: TermsListener?) {
        // Null and "" are both rejected before any lookup.
        if (termsCode.isNullOrEmpty()) {
            onFailed(listener, TermsListener.RESULT_FAILED_TERMS_CODE_EMPTY, 'e')
            return
        }

        // A foreground activity is needed both as the context for getTermsData and to host the
        // WebView.
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            onFailed(listener, TermsListener.RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            return
        }

        getTermsData(context = activity, termsCommand = getTermsCommand(termsCode)) { result: Pair<Int, String>, termsDataList: List<TermsData>? ->
            when {
                // Codes above the success code are reported as a closed outcome with no agreement
                // map. This check must come before the != test, or those codes would be reported
                // as failures.
                result.first > TermsListener.RESULT_CLOSED_SUCCESS.first -> {
                    onClosed(listener, result, null, 'i')

                }
                // Any other code that does not equal the success code is a failure.
                result.first != TermsListener.RESULT_CLOSED_SUCCESS.first -> {
                    onFailed(listener, result, 'e')
                }
                else -> {
                    val singleTermsData = termsDataList?.getOrNull(0)

                    // A success result that carries no TermsData still counts as a failure.
                    if (singleTermsData == null) {
                        Log.e(TAG, "getTermsData succeed but termsDataList is null")
                        onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, 'e')
                        return@getTermsData
                    }

                    // Passes a raw code through WebViewResult.create so it can be compared with
                    // the resultCode values that WebView events carry.
                    fun convert(result: Int) = WebViewResult.create(result, 0).resultCode

                    val webViewContents = SingleTermsContents(singleTermsData)
                    WebView.contents(webViewContents).listener(object : OnWebViewEventListener {
                        override fun onEvent(state: WebViewState, result: WebViewResult) {
                            when (state) {
                                WebViewState.CLOSED -> {
                                    // Required terms close successfully only with resultCode 1,
                                    // while optional terms always close. Inside this branch the
                                    // status is SUCCESS exactly when resultCode is 1; for example,
                                    // optional terms closed with 0 give CANCELED_OPTIONAL. The
                                    // agreement map is {code: true} only when result.data is a
                                    // TermsData, and null otherwise.
                                    if (result.resultCode == 1 || !singleTermsData.isRequired) {
                                        onClosed(listener, if (singleTermsData.isRequired || result.resultCode == 1) TermsListener.RESULT_CLOSED_SUCCESS else TermsListener.RESULT_CLOSED_CANCELED_OPTIONAL, (result.data as? TermsData)?.let { hashMapOf(it.termsCode to true) }, 'd')
                                    } else {
                                        // Required terms closed without resultCode 1 are reported
                                        // as a cancel failure.
                                        onFailed(listener, TermsListener.RESULT_FAILED_CANCELED, 'd')
                                    }
                                }
                                WebViewState.FAILED -> {
                                    when {
                                        // An already-agreed code from the WebView is reported as a
                                        // closed outcome, not a failure.
                                        result.resultCode == TermsListener.RESULT_CLOSED_ALREADY_AGREED.first -> {
                                            onClosed(listener, TermsListener.RESULT_CLOSED_ALREADY_AGREED, null, 'i')
                                        }
                                        // Codes above -6500000 are forwarded as they are, with the
                                        // WebView's message. Lower codes are mapped to listener
                                        // constants below.
                                        result.resultCode > -6500000 -> {
                                            onFailed(listener, result = result.resultCode to result.message, logCharacter = 'w')
                                        }
                                        else -> {
                                            onFailed(listener, when (result.resultCode) {
                                                convert(10) -> {
                                                    TermsListener.RESULT_FAILED_ACTIVITY_FINISHING
                                                }
                                                convert(8) -> {
                                                    TermsListener.RESULT_FAILED_ALREADY_SHOWING
                                                }
                                                else -> {
                                                    Log.w(TAG, "WebViewKit occurred unkown error : [${result.resultCode}] ${result.message}")
                                                    TermsListener.RESULT_FAILED_UNKNOWN_ERROR
                                                }
                                            }, logCharacter = 'w')
                                        }
                                    }
                                }
                                // OPENED is forwarded to the listener; all other states are
                                // ignored.
                                WebViewState.OPENED -> listener?.onOpened()
                                else -> {}
                            }
                        }
                    }).show()
                }
            }
        }
    }

}
