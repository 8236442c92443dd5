/*
 * Handles a registration-ID outcome, given as a message and an optional ID, and when an ID is
 * present sends the allow settings to the push server as a JSON POST. Checks run in order: missing
 * ID, failed validation, all allow types NONE, missing push URL, and each stops the flow with its
 * own Result. Each outcome posts one Result to wrappedListener through PushNotification.handler
 * instead of calling it directly. Only a reply whose success field is true saves an allow code
 * built by generateAllowCode.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

internal class SetAllowPushNotificationCallback(
    private val wrappedListener: (Result) -> Unit,
    private val context: Context,
    private val detailCodeBase: Lazy<Int>,
    private val allowTypes: PushNotification.AllowTypes,
    private val path: Lazy<String>,
    private val serverJsonException: Lazy<Int>
) : (Pair<String, String?>) -> Unit {
    override fun invoke(resultPair: Pair<String, String?>) {
        val registIDStr = resultPair.second
        if (registIDStr == null) {
            PushNotification.handler.post {
                wrappedListener.invoke(
                    Result("GOOGLE_DOMAIN", 1048578, -1, resultPair.first)
                )
            }
            return
        }

        val pushData = PushNotification.makePushData(context, registIDStr)
        val validateResult = PushNotification.validate(pushData)
        // A non-zero validation code is added to detailCodeBase to form the detail code; for
        // example, a base of -1000 and a code of 3 give -997.
        if (validateResult.first != 0) {
            PushNotification.handler.post {
                wrappedListener.invoke(
                    Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase.value + validateResult.first, validateResult.second)
                )
            }
            return
        }

        // Nothing is saved on this path, so any previously stored allow flag stays as it was.
        if (PushNotification.isAllNone(allowTypes)) { // 모든 상태가 NONE일 경우 해당 API를 호출하지 않도록 체크
            PushNotification.handler.post {
                wrappedListener.invoke(
                    Result(0, 2, "Success")
                )
            }
            return
        }

        // A JSONException stops filling params at the failing put, and the request is still sent
        // with whatever keys were added before it.
        val params = JSONObject().apply {
            try {
                put("serviceCode", pushData.gameCode)
                put("registrationId", registIDStr)
                put("userKey", pushData.playerID)
                // Only ON and OFF add a flag, so other allow types leave their key out of the
                // request body.
                AllowFlagWriter(this, "allowNoticePush", allowTypes.notice)
                AllowFlagWriter(this, "allowGamePush", allowTypes.game)
                AllowFlagWriter(this, "allowNightNoticePush", allowTypes.nightNotice)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Three failure shapes leave here: a server error payload, a body that cannot be parsed,
        // and a failed request.
        val listener = object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                if (result.isSuccess) {
                    try {
                        // A malformed body throws JSONException and is reported by the catch
                        // below.
                        val jsonObj = JSONObject(response)
                        // A missing success field reads as false and goes to the error branch.
                        if (jsonObj.optBoolean("success")) {
                            // The allow code is saved before the post, so a listener that reads
                            // the stored flag sees the new value.
                            val allowCode = PushNotification.generateAllowCode(context, pushData.playerID, allowTypes)
                            pushData.pushDM.savePushAllowFlag(allowCode)
                            PushNotification.handler.post { wrappedListener.invoke(result) }
                        } else {
                            // A missing errorCode is reported as -1 and a missing errorMessage as
                            // an empty string.
                            val resultCode = jsonObj.optInt("errorCode", -1)
                            val resultMessage = jsonObj.optString("errorMessage", "")
                            PushNotification.handler.post {
                                wrappedListener.invoke(
                                    Result(
                                        1048579,
                                        resultCode,
                                        "resultCode : $resultCode, resultMessage : $resultMessage (${path.value})"
                                    )
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                        PushNotification.handler.post {
                            // The detail code is the base plus the offset; for example, a base of
                            // -1000 and an offset of -201 give -1201.
                            val code = detailCodeBase.value + serverJsonException.value
                            wrappedListener.invoke(
                                Result(
                                    1048579,
                                    code,
                                    "${e.message} (${path.value})"
                                )
                            )
                        }
                    }
                } else {
                    PushNotification.handler.post {
                        wrappedListener.invoke(
                            Result(
                                1048580,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} (${path.value})"
                            )
                        )
                    }
                }
            }
        }

        val pushUrl = PushNotification.pushUrl
        // This check runs only after params and the listener are built; a null or empty URL posts
        // code 65538 and sends no request.
        if (pushUrl == null || pushUrl.isEmpty()) {
            PushNotification.handler.post {
                wrappedListener.invoke(
                    Result(65538, "pushUrl is null or empty")
                )
            }
            return
        }
        // The request path is a literal here, and path is used only in error messages.
        val url = pushUrl + "/v1/push/allow"

        val httpAsyncTask = HttpAsyncTask(url, "POST")
        httpAsyncTask.addHeader("Content-Type", "application/json")
        httpAsyncTask.addHeader("gameToken", pushData.gameToken)
        httpAsyncTask.addHeader("gameVersion", Utils.getAppVersion(context))

        httpAsyncTask.execute(params, listener)
    }
}
