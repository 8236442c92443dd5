/*
 * Registers this device with a push server and manages the player's push consent. A Firebase
 * instance ID token is fetched first. A PushData snapshot is then built from configuration, auth
 * data and locally saved state, validated, and posted as JSON to the gateway's push/v4/devices
 * path. Creating the object turns off the core module's own push registration and attaches
 * GameDetails and AuthDataManager listeners, so this happens before any public call here runs. A
 * saved push-info string lets update requests with unchanged data finish without a network call. A
 * PushNotificationDataManager created per call reads and writes the saved flags, version and allow
 * codes.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

@Suppress("unused")
object PushNotification {
    private const val tag = "PushNotification"
    const val VERSION = "4.7.0.2.2"

    /**
     * Operate types sent as "operateType". Only the update type is checked against saved push
     * info; any other type is always sent to the server.
     */
    private const val NM_PUSH_OPERATE_TYPE_UPDATE: String = "U"
    private const val NM_PUSH_OPERATE_TYPE_DELETE: String = "D"

    enum class AllowType {
        NONE,
        ON,
        OFF
    }

    data class AllowTypes(
            val notice: AllowType,
            val game: AllowType,
            val nightNotice: AllowType
    )

    /**
     * Snapshot of everything one registration request needs. Missing values are stored as empty
     * strings rather than null, so validate tests them with isEmpty.
     */
    internal data class PushData(
            val gameCode: String,
            val playerID: String,
            val deviceKey: String,
            val pushAllowFlag: Int,
            val gameToken: String,
            val registrationId: String,
            val version: String,
            val appVersion: String,
            val countryCode: String,
            val joinedCountryCode: String,
            val region: String,
            val timeZone: String,
            val zone: String,
            val worldID : String,
            val locale: String,
            val pushDM: PushNotificationDataManager
    )

    internal val handler: Handler by lazy(MainHandlerInitializer)

    /**
     * Runs once, on first access to the object. Because of that, core push registration is off
     * before any register or allow call here can start.
     */
    init {
        Log.i(tag, "[Plug-in Version] PushNotification : $VERSION")

        //PushNotification에서 자체적으로 pushRegister 진행하기 때문에 core의 pushRegister는 비활성화처리해둔다.
        val coreConfiguration = ConfigurationImpl.getInstance()
        coreConfiguration.setUsePush(false)
        Log.i(tag, "disable core's pushRegister")

        GameDetails.addListener(GameDetailsListener)
        AuthDataManager.addListener(AuthDataManagerListener)
    }

    /**
     * Decides whether registration should proceed. Auto-enable is checked first. If it is off, the
     * answer is true only when callRegister was set, which registerForRemoteNotification does.
     */
    internal fun checkRegisterPush(context: Context): Boolean {
        val pushDM = getPushDM(context)
        if (pushDM.autoEnabled()) {
            com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(true)")
            return true
        }

        if (pushDM.callRegister()) {
            com.zalvovan.Log.v(tag, "checkRegisterPush:callRegister(true)")
            return true
        }

        com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(false):isRegistered(false)")
        return false
    }

    /**
     * The Firebase task result reaches the callback as a Pair of (failure message, token).
     */
    private fun getFirebaseInstanceIdToken(callback: (Pair<String, String?>) -> Unit) {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // (실패 메시지, 토큰)으로 전달한다.
        firebaseInstanceId.instanceId.addOnCompleteListener(FirebaseTokenListener<InstanceIdResult>(callback))
    }

    internal fun getPushDM(context: Context): PushNotificationDataManager {
        return PushNotificationDataManager(context)
    }

    internal val pushUrl: String?
        get() = PlatformDetails.get("pushUrl")

    internal fun isAllNone(allowTypes: AllowTypes): Boolean {
        return (allowTypes.notice == AllowType.NONE && allowTypes.game == AllowType.NONE && allowTypes.nightNotice == AllowType.NONE)
    }

    /**
     * Has a side effect: it saves VERSION on the first mismatch. So it returns true once after the
     * plug-in version changes, and false on every later call until the version changes again.
     */
    internal fun isNewVersion(context: Context): Boolean {
        val pushDM = getPushDM(context)
        val savedVersion = pushDM.getVersion()
        return if (savedVersion != VERSION) {
            pushDM.setVersion(VERSION)
            true
        } else {
            false
        }
    }

    /**
     * Unset values fall back to empty strings, and zone falls back to "real". The device key
     * prefers the Android ID and then the auth device key. The allow flag is loaded with a country
     * value that depends on whether the joined country is "KR".
     */
    internal fun makePushData(context: Context, registrationId: String): PushData {
        val version = Configuration.getSDKVersion()
        val gameCode = Configuration.getGameCode() ?: ""
        val playerID = AuthDataManager.getPlayerID(context) ?: ""
        val gameToken = AuthDataManager.getGameToken(context) ?: ""
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val zone = Configuration.getZone() ?: "real"
        val countryInt = if (joinedCountryCode == "KR") 1000110 else 1000111
        val pushDM = PushNotificationDataManager(context)
        val pushAllowFlag = pushDM.loadPushAllowFlag(playerID, countryInt)
        val deviceKey = Utils.getAndroidID(context) ?: AuthDataManager.getDeviceKey(context) ?: ""
        val appVersion = Utils.getAppVersion(context) ?: ""
        val countryCode = com.zalvovan.base.PlatformDetails.getCountryCode(context) ?: ""
        val region = AuthDataManager.getRegion(context) ?: ""
        val timeZone = Utils.getTimeZoneOnLog()
        val worldID = AuthDataManager.getWorldID(context) ?: ""
        val locale = Locale.getDefault().toString()

        return PushData(
                gameCode, playerID, deviceKey, pushAllowFlag, gameToken, registrationId,
                version, appVersion, countryCode, joinedCountryCode, region,
                timeZone, zone, worldID, locale, pushDM
        )
    }

    /**
     * The result is the string compared with saved push info. It leaves out pushAllowFlag,
     * deviceKey and gameToken, so a change in only those fields does not by itself make
     * needToUpdatePush true.
     */
    internal fun makePushInfoWithPushData(pushData: PushData): String {
        val pushInfo =
                "SDKVersion=${pushData.version},PlayerID=${pushData.playerID},RegistrationID=${pushData.registrationId},AppVersion=${pushData.appVersion},Locale=${pushData.locale},CountryCode=${pushData.countryCode},JoinedCountryCode=${pushData.joinedCountryCode},Region=${pushData.region},TimeZone=${pushData.timeZone},WorldID=${pushData.worldID},Zone=${pushData.zone}"
        return pushInfo
    }

    /**
     * An explicit worldId overrides the one in pushData. sdkVersion is this plug-in's VERSION, not
     * the SDK version kept in pushData.version.
     */
    @Throws(JSONException::class)
    private fun makePushJSONObject(pushData: PushData, operateType: String, worldId: String? = null): JSONObject {
        return JSONObject().also {
            it.put("playerId", pushData.playerID)
            it.put("deviceKey", pushData.deviceKey)
            it.put("registrationId", pushData.registrationId)
            it.put("agreements", pushData.pushAllowFlag)
            it.put("osType", 0)
            it.put("geoLocation", pushData.countryCode)
            it.put("joinedCountry", pushData.joinedCountryCode)
            it.put("timeZone", pushData.timeZone)
            it.put("locale", pushData.locale)
            it.put("region", pushData.region)
            it.put("worldId", worldId ?: pushData.worldID)
            it.put("sdkVersion", VERSION)
            it.put("moduleVersion", "push")
            it.put("gameVersion", pushData.appVersion)
            it.put("operateType", operateType)
        }
    }

    /**
     * Returns false only when the freshly built info string equals the saved one exactly. A null
     * saved value always counts as different.
     */
    private fun needToUpdatePush(pushData: PushData): Boolean {
        val pushInfo = makePushInfoWithPushData(pushData)
        val savedPushInfo = pushData.pushDM.loadPushInfo()
        return if (pushInfo == savedPushInfo) {
            com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")
            false
        } else {
            com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")
            com.zalvovan.Log.v(tag, "pushInfo : $pushInfo")
            true
        }
    }

    /**
     * Only ever yields ON or OFF, never NONE. Throws JSONException if the key is missing or its
     * value cannot be read as a boolean.
     */
    @Throws(JSONException::class)
    internal fun parseAllowPushNotification(
            jsonObject: JSONObject,
            key: String
    ): AllowType {
        return if (jsonObject.getBoolean(key)) AllowType.ON else AllowType.OFF
    }

    /***
     * 실질적인 로직을 담당.
     */
    internal fun registerForRemoteNotificationInternal(
            context: Context,
            updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
            savedWorld: String? = null,
            listener: ((result: Result) -> Unit)? = null
    ) {
        PushNotificationLogger.INSTANCE.d("registerForRemoteNotificationInternal updateType : $updateType, savedWorld : $savedWorld")
        // The token fetch is asynchronous, so this returns before the server update happens.
        getFirebaseInstanceIdToken(RegisterRemoteNotificationListener(listener, context, updateType, savedWorld))
    }

    internal fun updatePushToServer(
            context: Context, registrationId: String,
            operateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
            worldId: String? = null,
            listener: (result: Result) -> Unit
    ) {
        val detailCodeBase = lazy(UpdateDetailCodeBase)

        val pushData = makePushData(context, registrationId)
        val validateResult = validate(pushData)
        // Code -4 (no saved push info) is allowed through, so a first registration can proceed.
        // Codes -1 to -3 stop here and are reported through handler.
        if (validateResult.first != 0 && validateResult.first != -4) {
            handler.post(ValidateFailureRunnable(listener, detailCodeBase, validateResult))
            return
        }
        // Only update requests can be skipped as unchanged. Delete requests always reach the
        // server.
        if ((operateType == NM_PUSH_OPERATE_TYPE_UPDATE) && !needToUpdatePush(pushData)) {
            com.zalvovan.Log.v(tag, "don't needToUpdatePush")
            handler.post(UpdateSuccessRunnable(listener))
            return
        }
        com.zalvovan.Log.v(tag, "needToUpdatePush")

        // If JSON building fails, the stack trace is printed and an empty JSON object is sent
        // instead.
        val jsonObject = try {
            makePushJSONObject(pushData, operateType, worldId)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        // The gateway URL gets the segments push, v4 and devices appended.
        val updatePushUrl = Uri.parse(com.zalvovan.base.PlatformDetails.gateWayUrl)
                .buildUpon().appendPath("push").appendPath("v4").appendPath("devices")
                .build().toString()
        com.zalvovan.Log.d(tag, updatePushUrl)
        val networkHelper = NetworkHelper(updatePushUrl,
                "POST",
                NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(
                mapOf(
                        "Content-Type" to "application/json",
                        "GameCode" to pushData.gameCode,
                        "AccessToken" to pushData.gameToken
                )
        )
        // "/v4/devices" and pushData are handed to the response handler together with the caller's
        // listener.
        networkHelper.execute(jsonObject, PushServerResponseHandler(listener, "/v4/devices", pushData))
    }

    /**
     * Checks run in order and the first failure wins. For example, if gameCode and playerID are
     * both empty, the result is (-1, gameCode message). Only (0, "validate") means every check
     * passed.
     */
    internal fun validate(pushData: PushData): Pair<Int, String> {
        val code: Int
        val message: String

        if (pushData.gameCode.isEmpty()) {
            code = -1
            message = "gameCode is null or empty. try again after set gameCode."
        } else if (pushData.playerID.isEmpty()) {
            code = -2
            message = "playerID is null or empty. try again after createSession."
        } else if (pushData.gameToken.isEmpty()) {
            code = -3
            message = "gameToken is null or empty. try again after signIn."
        } else if (pushData.pushDM.loadPushInfo().isNullOrEmpty()) {
            code = -4
            message = "registerID is null or empty. try again after register."
        } else {
            code = 0
            message = "validate"
        }

        return Pair(code, message)
    }

    fun disableAutoRegister(context: Context) {
        PushNotificationLog.printAPICalledLog(
                "void",
                context
        )
        // With auto-enable off, checkRegisterPush depends only on whether
        // registerForRemoteNotification has set callRegister.
        getPushDM(context).setAutoEnabled(false)
    }

    fun enabledForegroundGameNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog(
                "Boolean",
                context
        )
        return getPushDM(context).enabledForegroundGameNotification()
    }

    fun enabledForegroundNoticeNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog(
                "Boolean",
                context
        )
        return getPushDM(context).enabledForegroundNoticeNotification()
    }

    /**
     * Builds a seven-digit code, 1_000_000 plus digits for notice, game and night notice. A NONE
     * field keeps its digit from the saved code. Example: saved 1000101 with notice NONE, game ON
     * and night NONE. 1000101 % 1000 = 101, and 101 / 100 gives notice 1. Game is 1. 101 % 10
     * gives night 1. The result is 1000111. Each modulo step keeps the lower digits correct even
     * when an earlier field was not NONE.
     */
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes): Int {
        val pushDM = getPushDM(context)
        // Elvis binds tighter than ==, so a missing joined country compares as "" and selects the
        // second value.
        val countryInt = if (AuthDataManager.getJoinedCountryCode(context) ?: "" == "KR") 1000110 else 1000111

        var previousCode = pushDM.loadPushAllowFlag(playerID, countryInt)
        val noticeCode = when (allowTypes.notice) {
            AllowType.NONE -> {
                previousCode %= 1_000
                previousCode / 100
            }
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        val gameCode = when (allowTypes.game) {
            AllowType.NONE -> {
                previousCode %= 100
                previousCode / 10
            }
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        val nightNoticeCode = when (allowTypes.nightNotice) {
            AllowType.NONE -> {
                previousCode % 10
            }
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        return (1_000_000 + (noticeCode * 100) + (gameCode * 10) + nightNoticeCode)
    }

    /**
     * 푸시 알림 수신 여부 조회
     */
    fun getAllowPushNotification(context: Context, listener: (result: Result, allowTypes: AllowTypes) -> Unit) {
        val apiFlowId = PushNotificationLog.printAPICalledLog(
                "void",
                context, listener
        )
        PushNotificationLogger.INSTANCE.d("getAllowPushNotification called")
        // 결과 처리를 위한 콜백
        val callback = AllowListenerWrapper(apiFlowId, listener)
        // These values are created lazily, only if the callback actually needs them.
        val defaultAllowTypes = lazy(DefaultAllowTypesInitializer)

        val path = lazy(AllowPathInitializer)
        val detailCodeBase = lazy(DetailCodeBaseInitializer)

        getFirebaseInstanceIdToken(AllowPushNotificationCallback(callback, defaultAllowTypes, context, detailCodeBase, path))
    }

    /**
     * Considered registered whenever non-blank push info has been saved, whatever its content.
     */
    fun isRegistered(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog(
                "Boolean",
                context
        )
        val savedPushInfo = getPushDM(context).loadPushInfo()
        return !savedPushInfo.isNullOrBlank()
    }

    fun registerForRemoteNotification(context: Context, listener: (result: Result) -> Unit) {
        val apiFlowId = PushNotificationLog.printAPICalledLog(
                "void",
                context, listener
        )
        PushNotificationLogger.INSTANCE.d("registerForRemoteNotification called")
        // Set before registering, so checkRegisterPush stays true even if the token fetch or the
        // server call later fails.
        getPushDM(context).setCallRegister(true)
        val callback = RegisterRemoteNotificationCallback(apiFlowId, listener)
        registerForRemoteNotificationInternal(context, listener = callback)
    }

    /**
     * 푸시 알림 수신 여부 설정
     */
    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (result: Result) -> Unit) {

        val apiFlowId = PushNotificationLog.printAPICalledLog(
                "void",
                context, allowTypes, listener
        )
        PushNotificationLogger.INSTANCE.d("setAllowPushNotification called allowTypes : $allowTypes")

        // 결과 처리를 위한 콜백
        val callback = ApiCallbackLogger(apiFlowId, listener)
        // These values are created lazily, only when the callback uses them.
        val detailCodeBase = lazy(AllowDetailCodeBase)
        val path = lazy(AllowPath)

        val serverJSONException = lazy(ServerJsonExceptionCode)

        getFirebaseInstanceIdToken(SetAllowPushNotificationCallback(callback, context, detailCodeBase, allowTypes, path, serverJSONException))
    }

    fun setEnabledForegroundGameNotification(context: Context, enabled: Boolean) {
        PushNotificationLog.printAPICalledLog(
                "void",
                context, enabled
        )
        // Only the stored flag changes. No server request is made.
        getPushDM(context).setEnabledForegroundGameNotification(enabled)
    }

    fun setEnabledForegroundNoticeNotification(context: Context, enabled: Boolean) {
        PushNotificationLog.printAPICalledLog(
                "void",
                context, enabled
        )
        getPushDM(context).setEnabledForegroundNoticeNotification(enabled)
    }
}
