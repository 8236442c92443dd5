/*
 * Turns a token lookup into an allow-state answer. A missing token, a failed push-data check or an
 * empty push URL each end the call at once with an error result; otherwise a GET request is sent
 * and its JSON reply is parsed into AllowTypes. Every outcome reaches wrappedListener through a
 * post on PushNotification.handler, and every failure path pairs its Result with
 * defaultAllowTypes. The lazy detailCodeBase and path are read only while an error result is being
 * built.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.PushNotification.AllowTypes
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the push token result and requests GET /v1/push/allow
 */
internal class AllowPushNotificationCallback(private val wrappedListener: (Result, AllowTypes) -> Unit,
                                             private val defaultAllowTypes: Lazy<AllowTypes>,
                                             private val context: Context,
                                             private val detailCodeBase: Lazy<Int>,
                                             private val path: Lazy<String>) : (Pair<String, String?>) -> Unit {

    override fun invoke(it: Pair<String, String?>) {
        val token = it.second

        // A null token means the lookup failed, and the first element then carries the failure
        // message, which becomes the Result message.
        if (token == null) {
            PushNotification.handler.post {
                val result = Result("GOOGLE_DOMAIN", 1048578, -1, it.first)
                wrappedListener(result, defaultAllowTypes.value)
            }
            return
        }

        val pushData = PushNotification.makePushData(context, token)
        val validation = PushNotification.validate(pushData)
        // Validation codes 0 and -3 let the request go ahead; any other code is added to the
        // detail-code base, so a base of -8903000 and a code of -2 give -8903002.
        if (validation.first != 0 &&
            validation.first != -3) {
            PushNotification.handler.post {
                val detailCode = detailCodeBase.value + validation.first
                val result = Result("NETMARBLES_DOMAIN", 1048578, detailCode, validation.second)
                wrappedListener(result, defaultAllowTypes.value)
            }
            return
        }

        val pushUrl = PushNotification.pushUrl
        // This check comes after validation, so an invalid push-data error is reported even when
        // no URL is set.
        if (pushUrl.isNullOrEmpty()) {
            PushNotification.handler.post {
                val result = Result(65538, "pushUrl is null or empty")
                wrappedListener(result, defaultAllowTypes.value)
            }
            return
        }

        val callback = object: HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                if (result.isSuccess) {
                    try {
                        val payload = JSONObject(response)
                        val success = payload.optBoolean("success", false)
                        // A reply whose success flag is missing or false takes the error branch
                        // and reports the server's errorCode, or -1 when it is absent.
                        if (success) {
                            // A missing resultData object throws JSONException here, and the catch
                            // below turns it into an error result.
                            val resultData = payload.getJSONObject("resultData")
                            val allowNoticePush = PushNotification.parseAllowPushNotification(resultData, "allowNoticePush")
                            val allowGamePush = PushNotification.parseAllowPushNotification(resultData, "allowGamePush")
                            val allowNightNoticePush = PushNotification.parseAllowPushNotification(resultData, "allowNightNoticePush")
                            val allowTypes = AllowTypes(allowNoticePush, allowGamePush, allowNightNoticePush)

                            PushNotification.handler.post {
                                wrappedListener(result, allowTypes)
                            }
                        } else {
                            val errorCode = payload.optInt("errorCode", -1)
                            val errorMessage = payload.optString("errorMessage", "")
                            PushNotification.handler.post {
                                val r = Result(1048579,
                                        errorCode,
                                        "resultCode : $errorCode, resultMessage : $errorMessage (${path.value})")
                                wrappedListener(r, defaultAllowTypes.value)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        PushNotification.handler.post {
                            val r = Result(1048579,
                                    -8903201,
                                    e.message + " (${path.value})")
                            wrappedListener(r, defaultAllowTypes.value)
                        }
                    }
                } else {
                    // On a transport failure the detail code is kept from the HTTP result, and the
                    // status code is appended to the message.
                    PushNotification.handler.post {
                        val r = Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " (${path.value})")
                        wrappedListener(r, defaultAllowTypes.value)
                    }
                }
            }
        }

        // The request parameters are the token plus the push data's game code and player ID.
        val params = mapOf(
                "serviceCode" to pushData.gameCode,
                "registrationId" to token,
                "userKey" to pushData.playerID )

        val task = HttpAsyncTask(pushUrl + "/v1/push/allow", "GET")
        task.addHeader("Accept", "application/json")
        task.execute(params, callback)
    }
}
