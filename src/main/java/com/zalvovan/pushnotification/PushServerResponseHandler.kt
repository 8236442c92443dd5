/*
 * Turns a push server reply into one listener result. A success, or code 65538, has its JSON body
 * read for errorCode and errorMessage, and any other result is reported as a transport failure.
 * Only an errorCode of 0 saves push info built from pushData and updates the push log before the
 * original result is forwarded. Every listener call is posted through PushNotification.handler
 * rather than made directly.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

internal class PushServerResponseHandler(
    private val listener: (Result) -> Unit,
    private val path: String,
    private val pushData: PushNotification.PushData
) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, jsonObj: JSONObject) {
        // Code 65538 takes the same path as a success, so its body is still parsed for an
        // errorCode.
        if (result.isSuccess || result.code == 65538) {
            Log.d("PushNotification", "$result, $jsonObj")

            // A missing or non-integer errorCode falls back to -1, which is reported below as a
            // transport failure rather than a server error.
            val resultCode = jsonObj.optInt("errorCode", -1)
            val resultMessage = jsonObj.optString("errorMessage")
            // Push info is saved and the log updated before the post, so both are done by the time
            // the listener runs.
            if (resultCode == 0) {
                pushData.pushDM.savePushInfo(PushNotification.makePushInfoWithPushData(pushData))
                PushNotificationLog.updatePush(pushData.gameCode)
                PushNotification.handler.post { listener(result) }
            } else {
                PushNotification.handler.post {
                    val serverErrorResult =
                        if (resultCode == -1)
                            Result(
                                1048580,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} ($path)"
                            )
                        else
                            Result(
                                1048579,
                                resultCode,
                                "errorCode : $resultCode, errorMessage : $resultMessage ($path)"
                            )
                    listener(serverErrorResult)
                }
            }
        } else {
            // Any other failure skips the body and reports the transport detail code, message,
            // HTTP status and path under 1048580, the same shape as the -1 case.
            PushNotification.handler.post {
                listener(
                    Result(
                        1048580,
                        result.detailCode,
                        "${result.message} : ${result.httpStatusCode} ($path)"
                    )
                )
            }
        }
    }
}
