/*
 * Decides whether a signed-in player must complete real-name authentication, shows the
 * authentication page in a web view, and reports when that page closes. The static
 * checkAuthentication runs local session checks and then POSTs to the server's judge/login
 * endpoint. It hands the listener a WebViewResult and the response's resultData. That data can
 * then be passed into the constructor, where onLoadUrl takes the page URL from the first entry of
 * its instructions array and onClosed sends a report to the server's report/execute endpoint.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Session
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import org.json.JSONException
import org.json.JSONObject

class ChinaRNAuth(private val authData: JSONObject?)
	: Contents() {

	override val global: Global
		get() = ChinaRNAuthGlobal.INSTANCE

	override val defaultConfig: WebViewConfig = WebViewConfig()
		.byGMC2StrokeColor()
		.byGMC2Boolean("commonWebViewFloatingBackButton") { config, value ->
			// forcedConfig always turns the floating back button off
			Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
			config.useFloatingBackButton(value)
		}

	/**
	 * These values are applied regardless of defaultConfig, so the page always has a title bar and
	 * a progress bar and never has a dim layer, a controller bar or immersive mode.
	 */
	override val forcedConfig: WebViewConfig = WebViewConfig()
		.useTitleBar(true)
		.useDim(false)
		.useFloatingBackButton(false)
		.useControllerBar(false)
		.useProgressBar(true)
		.useNotShowToday(false)
		.useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

	/**
	 * The report is only started here; its HTTP call runs asynchronously and does not delay the
	 * result returned by the superclass.
	 */
	override fun onClosed(activity: Activity, currentResult: WebViewResult?): WebViewResult {
		reportToTencent(activity)

		return super.onClosed(activity, currentResult)
	}

	/**
	 * The checks run in order and the first failure wins: sign-in state, then a missing authData,
	 * then a missing or non-object first instruction, then a blank url.
	 */
	override fun onLoadUrl(context: Context): URLResult? {
		var result = checkSignIn()
		if (result != null) {
			return result
		}

		if (authData == null) {
			return toUrlResult(resultFactory.create(
				WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA))
		}

		val instructions = authData.optJSONArray("instructions")
		if (instructions == null) {
			return toUrlResult(resultFactory.create(
				WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION))
		}

		// Only the first instruction is used; any further entries in the array are ignored.
		val payload = instructions.optJSONObject(0)
		if (payload == null) {
			return toUrlResult(resultFactory.create(
				WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION))
		}

		val url = payload.optString("url")
		if (url.isNullOrEmpty()) {
			return toUrlResult(resultFactory.create(2))
		}

		return URLResult(url, null)
	}

	private fun reportToTencent(context: Context) {
		Log.d(TAG, "report")

		val session = SessionImpl.getInstance()
		val reportUrl = session.getUrl("china_rnauth_url")
		// Without a report URL nothing is sent; the close flow still continues.
		if (reportUrl.isNullOrEmpty()) {
			Log.w(TAG, WebViewResult.getErrorMessage(2))
			return
		}

		// With no session, the player ID part is empty and the URL ends in "/report/execute/".
		val fullReportUrl = "$reportUrl/report/execute/${Session.getInstance()?.getPlayerID()?:""}"
		val instructions = authData?.optJSONArray("instructions")
		val payload = instructions?.optJSONObject(0)

		val param = JSONObject()
		// Missing ruleName or traceId values are sent as empty strings rather than being left out.
		param.put("ruleName", payload?.optString("ruleName")?:"")
		param.put("traceId", authData?.optString("traceId")?:"")
		val task = HttpAsyncTask(fullReportUrl, "POST")
		task.addHeader("Accept", "application/json")
		task.addHeader("GameCode", Configuration.getGameCode())
		task.addHeader("DeviceOs", "android")
		task.addHeader("UserIP", PlatformDetails.getClientIP(context))
		// The outcome is only logged, so a failed report has no effect on the web view result.
		task.execute(param) { result, response ->
			Log.d(TAG, "report result : ${result.isSuccess()} | $response")
		}
	}

	interface OnCheckAuthenticationListener {
		fun onCheckedAuthentication(result: WebViewResult, data: JSONObject?)
	}

	companion object {
		private val TAG = ChinaRNAuth::class.java.name
		private val resultFactory by lazy {
			 WebViewResult.Factory(ChinaRNAuthGlobal.INSTANCE.contentsCode)
		}

		/**
		 * The listener is called exactly once, either synchronously when a local check fails or
		 * later from the HTTP callback.
		 */
		@JvmStatic
		@Throws(JSONException::class)
		fun checkAuthentication(onCheckAuthenticationListener: OnCheckAuthenticationListener) {
			val session = SessionImpl.getInstance()

			var verifyResult: WebViewResult? = null
			var playerId: String? = null
			var gameCode: String? = null
			var reportUrl: String? = null
			// Checks run from token to player ID to game code to server flags; the first failure
			// sets verifyResult (codes 1, 15 or 16 here) and skips the rest.
			if (session?.getGameToken().isNullOrEmpty()) {
				verifyResult = resultFactory.create(1)
			} else {
				playerId = session?.getPlayerID()
				if (playerId.isNullOrEmpty()) {
					verifyResult = resultFactory.create(15)
				} else {
					gameCode = Configuration.getGameCode()
					if (gameCode.isNullOrEmpty()) {
						verifyResult = resultFactory.create(16)
					} else {
						val serverUrl = session?.getUrl("aos_rnauth")
						// The feature counts as enabled only when the "aos_rnauth" value equals
						// "true", ignoring case; a null value counts as disabled. After that, both
						// the joined and the current country code must be CN, or code 2 is
						// returned.
						if (!(serverUrl?.equals("true", true)?:false)) {
							verifyResult = WebViewResult(
								3,
								"RNAuth is disabled",
								null)
						} else if (!session?.getJoinedCountryCode().equals("CN", true)
							|| !session?.getCountryCode().equals("CN" ,true)) {
							verifyResult = WebViewResult(
								2,
								"countryCode not CN",
								null)
						} else {
							reportUrl = session?.getUrl("china_rnauth_url")
							if (reportUrl.isNullOrEmpty()) {
								verifyResult = resultFactory.create(2)
							}
						}
					}
				}
			}

			if (verifyResult != null) {
				onCheckAuthenticationListener.onCheckedAuthentication(verifyResult, null)
				return
			}

			// reportUrl and playerId are non-empty here, because every path that leaves
			// verifyResult null has checked them.
			val url = "$reportUrl/judge/login/$playerId"
			val param = JSONObject()
			param.put("userType", "user")
			val task = HttpAsyncTask(url, "POST")
			task.addHeader("Accept", "application/json")
			task.addHeader("DeviceOs", "android")
			task.addHeader("GameCode", gameCode)
			task.addHeader("UserIP", session?.getClientIP())
			task.execute(param) { httpResult, response ->
				val result: WebViewResult
				var data: JSONObject? = null

				if (!httpResult.isSuccess()) {
					result = resultFactory.create(
						14, null, false, httpResult.getCode(),
						"result not success | $url | ${httpResult.getMessage()}")
				} else {
					// A null response is parsed as an empty string, which throws and becomes null,
					// so it takes the same code-4 path as an empty object.
					val json = try {
						JSONObject(response ?: "")
					} catch (e: JSONException) {
						null
					}
					if (json == null || json.length() == 0) {
						result = resultFactory.create(4,
							null, false, null, response)
					} else {
						val errorCode = json.optInt("errorCode")
						// optInt returns 0 when errorCode is missing, so only a present non-zero
						// code is treated as a server error.
						if (errorCode != 0) {
							result = WebViewResult(
								resultFactory.create(4)
									.resultCode,
								"${json.optString("errorMessage") ?: ""}\n$response", errorCode
							)
						} else {
							data = json.optJSONObject("resultData")
							if (data == null || data.length() == 0) {
								result = resultFactory.create(
									4,
									null,
									false,
									null,
									"resultData is empty\n$response"
								)
							} else {
								val instructions = data.optJSONArray("instructions")
								val count = instructions?.length() ?: 0
								// For example, with one instruction the result is code 0 and
								// carries the whole response; with an empty or missing array it is
								// code 1, "Already authenticated". In both cases the listener also
								// gets resultData on its own.
								result =
									if (count > 0) {
										WebViewResult(
											0,
											"",
											json
										)
									} else {
										WebViewResult(
											1,
											"Already authenticated",
											json
										)
									}
							}
						}
					}
				}

				onCheckAuthenticationListener.onCheckedAuthentication(result, data)
			}
		}
	}
}
