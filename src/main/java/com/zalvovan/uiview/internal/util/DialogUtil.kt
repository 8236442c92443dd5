/*
 * Shows confirm popups, error toasts and themed alert dialogs, and sends a game link either to
 * launching the installed app or to opening a store page. Two volatile flags are shared state.
 * isShowPopup guards showAlertDialog and both showRunOrInstallGame overloads so that a second flow
 * is dropped while one is active. isPositive records which button was pressed so the dismiss
 * listener can call the matching callback. The server-backed overload fetches game info over HTTP
 * and picks a package name and store URL for the configured market. It then either calls
 * showStartGameDialog, which posts showAskDialog to the UI thread, or starts a market intent.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.analytics.ReferralReceiver
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

@Suppress("NAME_SHADOWING")
object DialogUtil {
    private val TAG = DialogUtil::class.java.name
    /**
     * Set to true when a popup flow starts and read as a guard by the entry points. It is set back
     * to false by dialog dismissal, by failed requests, or after a market intent is attempted.
     */
    @Volatile
    var isShowPopup = false
    /**
     * Written by the button click handlers just before dismiss, then read and cleared by the
     * dismiss listener. A dismissal through back or an outside touch leaves it false, so the
     * negative listener runs.
     */
    @Volatile
    var isPositive = false
    private const val GOOGLE_MARKET_BASE_URL = "market://details?id="

    /**
     * 설치된 패키지 확인. <br></br>
     *
     * @param context      Context
     * @param packageName  확인할 패키지명
     * @return             true: 설치 됨, false: 설치 되지 않음.
     */
    internal fun isInstalledPackage(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // getPackageInfo throws NameNotFoundException for a package that is not installed. Only
        // whether it throws matters; the returned info is discarded.
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 게임 정보를 웹 서버에서 확인.
     *
     * @param gameCode                  게임 코드
     * @param httpAsyncTaskListener     콜백 리스너
     */
    private fun requestGameInfo(serverURL: String, gameCode: String, httpAsyncTaskListener: HttpAsyncTask.HttpAsyncTaskListener) {
        // For serverURL "base" and gameCode "G1", this yields "base/extend?gameCode=G1".
        val strBuff = StringBuffer()
                .append(serverURL)
                .append("/extend?gameCode=").append(gameCode)

        // Stays empty, because the GET request carries the game code in the query string.
        val params = HashMap<String, String>()

        val httpAsyncTask = HttpAsyncTask(strBuff.toString(), "GET")

        Log.d(TAG, "requestGameInfo")
        httpAsyncTask.execute(params, httpAsyncTaskListener)
    }

    private fun runOnUiThread(activity: Activity?, task: (Activity) -> Unit) {
        // Drops the task with a warning instead of touching a missing or closing activity.
        if (activity == null || activity.isFinishing) {
            Log.w(TAG, "activity is null or finishing")
            return
        }

        activity.runOnUiThread { task(activity) }
    }

    /**
     * 확인/취소 팝업.
     *
     * @param activity          Activity
     * @param desc              팝업 설명
     * @param positiveString    확인 버튼 문장
     * @param negativeString    취소 버튼 문장
     * @param positiveListener  확인 버튼 클릭 리스너
     * @param negativeListener  취소 버튼 클릭 리스너
     */
    internal fun showAskDialog(
            activity: Activity,
            desc: String,
            positiveString: String,
            negativeString: String,
            positiveListener: DialogInterface.OnClickListener,
            negativeListener: DialogInterface.OnClickListener
    ) {
        // Does not check or set isShowPopup itself; callers that need the guard set it around this
        // call.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar"))

        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(0x00FF00))

        // Desc
        val descString = dialog.findViewById<TextView>(Utils.getViewId(activity.applicationContext, "dialog_message_text"))!!
        descString.text = desc

        // 확인버튼
        val clearBtn = dialog.findViewById<Button>(Utils.getViewId(activity, "dialog_right_button"))!!
        clearBtn.text = positiveString
        // The click only records the choice and dismisses. The callback runs from the dismiss
        // listener, so every way of closing the dialog ends in exactly one of the two listeners.
        clearBtn.setOnClickListener {
            isPositive = true
            dialog.dismiss()
        }

        // 취소버튼
        val cancelBtn = dialog.findViewById<Button>(Utils.getViewId(activity, "dialog_left_button"))!!
        cancelBtn.text = negativeString
        cancelBtn.setOnClickListener {
            isPositive = false
            dialog.dismiss()
        }

        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {

                if (isPositive) {
                    // Listeners receive the Dialog itself and a which value of 0, not the
                    // DialogInterface button constants.
                    positiveListener.onClick(dialog, 0)
                } else {
                    negativeListener.onClick(dialog, 0)
                }

                // Clears both flags after the callback, so the next popup starts from a neutral
                // state.
                isPositive = false
                isShowPopup = false
            }
        })

        dialog.show()
    }

    /**
     * 서버 시스템 요청 실패 후 에러 Toast 메세지 호출.
     *
     * @param activity      Activity
     */
    internal fun showErrorToast(activity: Activity) {
        // Posted to the UI thread because it is called from the HTTP callback in
        // showRunOrInstallGame.
        activity.runOnUiThread {
            val id = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_network_error")
            val appContext = activity.applicationContext
            val message = appContext.resources.getString(id)

            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 게임 실행 여부 확인 팝업.
     *
     * @param activity      Activity
     * @param packageName   패키지 명
     * @param callback      콜백 메소드
     */
    internal fun showStartGameDialog(activity: Activity, packageName: String?, callback: Runnable?) {
        val positiveListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()

                val context = activity.applicationContext
                val packageManager = context.packageManager
                // The !! throws if packageName is null; both callers pass a value they have
                // checked. getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing is started.
                val intent = packageManager.getLaunchIntentForPackage(packageName!!)
                if (intent != null) {
                    activity.startActivity(intent)
                }
                isShowPopup = false
            }
        }
        val negativeListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                // Only the cancel path runs the caller's callback; confirming launches the game
                // instead.
                callback?.run()
            }
        }

        activity.runOnUiThread {
            val descId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_desc")
            val appContext = activity.applicationContext
            val desc = appContext.resources.getString(descId)
            val okId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_confirm")
            val appContext2 = activity.applicationContext
            val okString = appContext2.resources.getString(okId)
            val cancelId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_cancle")
            val appContext3 = activity.applicationContext
            val cancelString = appContext3.resources.getString(cancelId)

            DialogUtil.showAskDialog(activity, desc, okString, cancelString, positiveListener, negativeListener)
            // The dismiss listener of showAskDialog is what later clears this flag.
            isShowPopup = true
        }
    }

    /**
     * Builds the same layout and flag handling as showAskDialog, but returns silently when another
     * guarded popup is already showing.
     */
    fun showAlertDialog(activity: Activity, content: String, positive: String, negative: String, positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar"))

        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(0x00FF00))

        // Desc
        val descString = dialog.findViewById<TextView>(Utils.getViewId(activity.applicationContext, "dialog_message_text"))!!
        descString.text = content

        // 확인버튼
        val clearBtn = dialog.findViewById<Button>(Utils.getViewId(activity, "dialog_right_button"))!!
        clearBtn.text = positive
        clearBtn.setOnClickListener {
            isPositive = true
            dialog.dismiss()
        }

        // 취소버튼
        val cancelBtn = dialog.findViewById<Button>(Utils.getViewId(activity, "dialog_left_button"))!!
        cancelBtn.text = negative
        cancelBtn.setOnClickListener {
            isPositive = false
            dialog.dismiss()
        }

        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {

                if (isPositive) {
                    positiveListener.onClick(dialog, 0)
                } else {
                    negativeListener.onClick(dialog, 0)
                }

                isPositive = false
                isShowPopup = false
            }
        })

        dialog.show()
    }

    fun showDialog(activity: Activity?, makeBuilder: (dialog: AlertDialog.Builder) -> AlertDialog.Builder) {
        // The caller receives a builder wrapped in the WebViewDialog theme and returns it
        // configured.
        runOnUiThread(activity) {
            val builder = makeBuilder(AlertDialog.Builder(ContextThemeWrapper(it, WebViewDialog.Companion.getTHEME())))
            // Checked again inside the posted task, because the activity may start finishing
            // between posting and running.
            if (activity != null && !activity.isFinishing) {
                builder.create().show()
            }
        }
    }

    /**
     * For errorCode 500 the message becomes "<unexpected error text> [500]". If the first lookup
     * throws, the message stays empty; a null activity makes showDialog skip entirely.
     */
    fun showErrorDialog(activity: Activity?, errorCode: Int) {
        var message = ""
        var confirm = ""

        try {
            message = activity?.getString(R.string.nm_webview_unexpected_error) ?: ""
            message = "$message [$errorCode]"
            confirm = activity?.getString(R.string.nm_webview_confirm) ?: ""
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        showDialog(activity) {
            it.setMessage(message)
                    .setPositiveButton(confirm) { dialog, _ -> dialog?.dismiss() }
        }
    }

    /**
     * Decides locally, without a server request. If the package is installed, the start dialog
     * keeps the flag set until it is dismissed. Otherwise a market URL with referral data is
     * opened and the flag is cleared at once.
     */
    fun showRunOrInstallGame(activity: Activity, packageName: String, adKey: Int) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true

        val context = activity.applicationContext
        val isInstalled = isInstalledPackage(context, packageName)

        if (isInstalled) {
            DialogUtil.showStartGameDialog(activity, packageName, null)
        } else {
            try {
                val uri = ReferralReceiver.makeReferralUrl(GOOGLE_MARKET_BASE_URL + packageName, adKey)
                val market = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                activity.startActivity(market)
            } catch (e: Exception) {
                // A failure such as no activity handling the market URI is only printed, and the
                // flag is still cleared below.
                e.printStackTrace()
            }

            isShowPopup = false
        }
    }

    /**
     * 게임을 설치 하거나 실행 할 수 있도록 팝업을 호출 하는 메소드. <br></br>
     *
     * @param activity  Activity
     * @param callback  콜백 메소드
     */
    fun showRunOrInstallGame(activity: Activity, url: String, gameCode: String, adKey: Int, callback: Runnable?) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true

        /*
          1) Server에서 gameCode 정보 요청.
          2) gameCode 유효성 확인.
          3) application 설치 여부 확인.
               있는 경우: showStartGameDialog 를 호출하여 application 시작 팝업 호출
               없는 경우: 없으면 market 이동.
         */
        requestGameInfo(url, gameCode, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, receivedData: String?) {
                // A failed request shows the network error toast and releases the guard so a later
                // tap can retry.
                if (!result.isSuccess) {
                    showErrorToast(activity)
                    isShowPopup = false
                    return
                }

                var packageName: String? = null
                try {
                    // Expects games[0].packageName to hold keys named "<market>Package". For
                    // example, market "tStore" looks up "tStorePackage" and falls back to
                    // "googlePackage" when that key is absent or empty.
                    val responseJSONGameObject = JSONObject(receivedData)
                    val gamesJSONArray = responseJSONGameObject.getJSONArray("games")
                    val gameObject = gamesJSONArray.getJSONObject(0)

                    val packageNameJSONObject = gameObject.getJSONObject("packageName")
                    var marketName = Configuration.getMarket()

                    if (packageNameJSONObject.has(marketName + "Package")) {
                        packageName = packageNameJSONObject.getString(marketName + "Package")
                    }
                    if (TextUtils.isEmpty(packageName)) {
                        packageName = packageNameJSONObject.getString("googlePackage")
                    }
                    val isInstalled = isInstalledPackage(activity.applicationContext, packageName!!)

                    var storeUrl: String? = null
                    // This is lowered to "tstore" only after the package lookup. So the package
                    // key uses "tStore" while the store-type match below uses "tstore".
                    if (!TextUtils.isEmpty(marketName) && marketName == "tStore") {
                        marketName = "tstore"
                    }

                    val appStores = gameObject.getJSONArray("appStores")
                    for (i in 0 until appStores.length()) {
                        val object_ = appStores.getJSONObject(i)
                        val type = object_.getString("appStoreType")
                        val url = object_.getString("appStoreUrl")

                        // The first appStores entry whose type contains both the market name and
                        // "Mobile" wins. For example, with market "tstore", an entry of type
                        // "tstoreMobile" is chosen over later matches.
                        if (type.contains(marketName) && type.contains("Mobile")) {
                            storeUrl = url
                            break
                        }
                    }

                    // Reached when googlePackage holds an empty string. That case passes the
                    // earlier !! and the install check, and is rejected only here.
                    if (TextUtils.isEmpty(packageName)) {
                        showErrorToast(activity)
                        isShowPopup = false
                        return
                    }

                    if (isInstalled) {
                        // Returns without clearing the flag; the start dialog's dismiss listener
                        // clears it instead.
                        showStartGameDialog(activity, packageName, callback)
                        return
                    } else {
                        var url: String? = storeUrl
                        // With no matching store entry, it falls back to the Google market URL
                        // built from the package name.
                        if (TextUtils.isEmpty(storeUrl)) {
                            url = GOOGLE_MARKET_BASE_URL + packageName
                        }

                        try {
                            val uri = ReferralReceiver.makeReferralUrl(url, adKey)
                            val market = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                            activity.startActivity(market)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showErrorToast(activity)
                    isShowPopup = false
                    return
                }

                // Reached only after a market intent was attempted for a game that is not
                // installed.
                isShowPopup = false
            }
        })
    }
}
