/*
 * Keeps sign-in state for the process: the cipher key list, connected channels map and game token
 * live only in memory, while IDs, region, country code, device key and session count go to a
 * private SharedPreferences file, and terms-of-service flags go to the default preferences. Each
 * typed setter except setShownTermsOfService funnels into set(context, values), which reads each
 * old value, writes through the private per-key set, then calls every registered listener once
 * with the changed keys and their new and old values. A separate single listener receives integer
 * session events.
 */
package com.zalvovan.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.HashMap
import java.util.HashSet
import java.util.Vector
import org.json.JSONArray

object AuthDataManager {
  const val KEY_CHARACTER_ID = "characterID"
  const val KEY_CIPHER_KEY_LIST = "cipherKeyList"
  const val KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER = "connectedChannelsByAuthServer"
  const val KEY_CREATED_SESSION_COUNT = "createdSessionCount"
  const val KEY_DEVICE_KEY = "deviceKey"
  const val KEY_GAME_TOKEN = "gameToken"
  const val KEY_JOINED_COUNTRY_CODE = "joinedCountryCode"
  const val KEY_PLAYER_ID = "playerID"
  const val KEY_REGION = "region"
  const val KEY_SHOWN_TERMS_OF_SERVICE = "shownTermsOfService"
  const val KEY_WORLD_ID = "worldID"

  /**
   * Storage names for five public keys inside the preferences file; the session count, character
   * ID and any unlisted key are stored under the public key string itself.
   */
  private const val PREFERENCE_KEY_DEVICE_KEY = "ZalvovanS.DeviceKey"
  private const val PREFERENCE_KEY_JOINED_COUNTRY_CODE = "ZalvovanS.JoinedCountryCode"
  private const val PREFERENCE_KEY_PLAYER_ID = "ZalvovanS.PlayerID"
  private const val PREFERENCE_KEY_REGION = "ZalvovanS.Region"
  private const val PREFERENCE_KEY_WORLD_ID = "ZalvovanS.World"

  const val SESSION_EVENT_CONNECT = 4
  const val SESSION_EVENT_CREATE = 2
  const val SESSION_EVENT_LOAD = 3
  const val SESSION_EVENT_SIGNIN = 1

  private const val SETTING_FILENAME = "ZalvovanS.Auth"

  /**
   * These three are held in memory only and are never written to or read from preferences.
   */
  private var cipherKeyList: JSONArray? = null
  private var connectedChannelsByAuthServer: MutableMap<String, String>? = null
  private var gameToken: String? = null
  /**
   * Each listener gets the changed keys, then new values, then old values; Vector keeps add and
   * remove synchronized.
   */
  private val listeners = Vector<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>()

  private var sessionEventListener: SessionEventListener? = null

  /**
   * Values written with apply() are visible here at once, because SharedPreferences updates its
   * in-memory copy before writing to disk.
   */
  private fun get(context: Context, key: String): Any? {
    return when (key) {
      KEY_CIPHER_KEY_LIST -> cipherKeyList
      KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> connectedChannelsByAuthServer
      KEY_CREATED_SESSION_COUNT -> getSharedPreferences(context).getLong(key, 0L)
      KEY_DEVICE_KEY -> getSharedPreferences(context).getString(PREFERENCE_KEY_DEVICE_KEY, null)
      KEY_GAME_TOKEN -> gameToken
      KEY_JOINED_COUNTRY_CODE -> getSharedPreferences(context).getString(PREFERENCE_KEY_JOINED_COUNTRY_CODE, null)
      KEY_PLAYER_ID -> getSharedPreferences(context).getString(PREFERENCE_KEY_PLAYER_ID, null)
      KEY_REGION -> getSharedPreferences(context).getString(PREFERENCE_KEY_REGION, null)
      KEY_WORLD_ID -> getSharedPreferences(context).getString(PREFERENCE_KEY_WORLD_ID, null)
      else -> getSharedPreferences(context).getString(key, null)
    }
  }

  private fun getSharedPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
  }

  /**
   * Works on a snapshot, so listeners added or removed during callbacks do not affect this round;
   * the last registered listener is called first.
   */
  private fun notify(keys: Set<String>, to: Map<String, Any?>, from: Map<String, Any?>) {
    val listeners: Array<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>
    synchronized(this) { listeners = this.listeners.toTypedArray() }
    var i: Int = listeners.size
    while (--i >= 0) {
      listeners[i].invoke(keys, to, from)
    }
  }

  /**
   * Values of the wrong type are stored as null, except the session count, where a non-Long value
   * writes nothing.
   */
  private fun set(context: Context, key: String, value: Any?) {
    when (key) {
      KEY_CIPHER_KEY_LIST -> cipherKeyList = value as? JSONArray
      KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> {
        // Copies only String-to-String entries into a fresh map; a value that is not a map sets
        // the field to null.
        val hashMap = value as? Map<*, *>
        connectedChannelsByAuthServer = hashMap?.let {
          val map = HashMap<String, String>()
          for (entry in it.entries) {
            val key = entry.key
            val value = entry.value
            if (key is String && value is String) map[key] = value
          }
          map
        }
      }
      KEY_CREATED_SESSION_COUNT -> {
        val value = value as? Long ?: return
        getSharedPreferences(context).edit().putLong(key, value).apply()
      }
      KEY_DEVICE_KEY -> {
        val value = value as? String
        // Passing null to putString removes the entry, so getDeviceKey then returns null.
        getSharedPreferences(context).edit().putString(PREFERENCE_KEY_DEVICE_KEY, value).apply()
      }
      KEY_GAME_TOKEN -> gameToken = value as? String
      KEY_JOINED_COUNTRY_CODE -> {
        val value = value as? String
        getSharedPreferences(context).edit().putString(PREFERENCE_KEY_JOINED_COUNTRY_CODE, value).apply()
      }
      KEY_PLAYER_ID -> {
        val value = value as? String
        getSharedPreferences(context).edit().putString(PREFERENCE_KEY_PLAYER_ID, value).apply()
      }
      KEY_REGION -> {
        val value = value as? String
        getSharedPreferences(context).edit().putString(PREFERENCE_KEY_REGION, value).apply()
      }
      KEY_WORLD_ID -> {
        val value = value as? String
        getSharedPreferences(context).edit().putString(PREFERENCE_KEY_WORLD_ID, value).apply()
      }
      else -> getSharedPreferences(context).edit().putString(key, value as? String).apply()
    }
  }

  fun addConnectedChannelsByAuthServer(context: Context, channelKey: String, channelUserID: String) {
    // Channel keys without the substring "Key" are ignored. The map is copied before adding, so
    // the stored map is unchanged when set compares old with new, and listeners see the
    // difference.
    if (!channelKey.contains("Key")) return
    val connectedChannelsByAuthServers = connectedChannelsByAuthServer?.toMutableMap() ?: mutableMapOf()
    connectedChannelsByAuthServers[channelKey] = channelUserID
    set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to connectedChannelsByAuthServers))
  }

  /**
   * Goes through set, so listeners see the change; a count never stored reads as 0 and becomes 1.
   */
  fun addCreatedSessionCount(context: Context) {
    setCreatedSessionCount(context, getCreatedSessionCount(context) + 1L)
  }

  fun addListener(listener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
    listeners.add(listener)
  }

  /**
   * Character ID has no storage name of its own, so get's fallback reads it under "characterID".
   */
  fun getCharacterID(context: Context): String? = get(context, KEY_CHARACTER_ID) as? String

  /** A value stored under its own name, e.g. the email sign-in's "userKey" (see EmailAuthWebViewClient). */
  fun getString(context: Context, key: String): String? = get(context, key) as? String

  fun getCipherKeyList(context: Context): JSONArray? {
    return get(context, KEY_CIPHER_KEY_LIST) as? JSONArray
  }

  fun getConnectedChannelsByAuthServer(context: Context): Map<String, String>? {
    // Returns a copy, so callers cannot change the stored map.
    return connectedChannelsByAuthServer?.toMap()
  }

  fun getCreatedSessionCount(context: Context): Long {
    // The cast holds because get reads this key with getLong, which returns 0 when absent.
    return get(context, KEY_CREATED_SESSION_COUNT) as Long
  }

  fun getDeviceKey(context: Context): String? {
    return get(context, KEY_DEVICE_KEY) as? String
  }

  fun getGameToken(context: Context): String? {
    return get(context, KEY_GAME_TOKEN) as? String
  }

  fun getJoinedCountryCode(context: Context): String? {
    return get(context, KEY_JOINED_COUNTRY_CODE) as? String
  }

  fun getPlayerID(context: Context): String? {
    return get(context, KEY_PLAYER_ID) as? String
  }

  fun getRegion(context: Context): String? {
    return get(context, KEY_REGION) as? String
  }

  fun getShownTermsOfService(context: Context, playerID: String): Boolean {
    // Reads the default preferences, not the auth file; any stored string counts as shown.
    return PreferenceManager.getDefaultSharedPreferences(context).getString("TERMS_OF_SERVICE" + playerID, null) != null
  }

  fun getWorldID(context: Context): String? {
    return get(context, KEY_WORLD_ID) as? String
  }

  fun removeListener(listener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
    listeners.remove(listener)
  }

  fun sendSessionEvent(sessionEvent: Int) {
    // Does nothing when no session listener is set.
    sessionEventListener?.onSessionChanged(sessionEvent)
  }

  /**
   * Only entries whose new value is not equal to the old one are reported, so listeners run at
   * most once per call and not at all when nothing changed.
   */
  fun set(context: Context, values: Map<String, Any?>) {
    val from = HashMap<String, Any?>()
    val to = HashMap<String, Any?>()
    val keys = HashSet<String>()
    for ((key, value) in values) {
      val old = get(context, key)
      if (key == KEY_SHOWN_TERMS_OF_SERVICE) {
        // The terms entry's own value is never stored. A player ID in the same batch wins over the
        // saved one, e.g. {playerID: "p1", shownTermsOfService: true} marks "p1" even when another
        // ID is saved; with no ID at all nothing is written.
        val playerID = if (values.contains(KEY_PLAYER_ID)) values[KEY_PLAYER_ID] as? String else get(context, KEY_PLAYER_ID) as? String
        if (playerID != null) {
          setShownTermsOfService(context, playerID)
        }
      } else {
        set(context, key, value)
      }

      // Maps compare by content, so setting an identical channel map reports nothing.
      if (value != old) {
        to[key] = value
        from[key] = old
        keys.add(key)
      }
    }
    if (from.isNotEmpty()) notify(keys, to, from)
  }

  fun setCharacterID(context: Context, characterID: String?) {
    set(context, mapOf(KEY_CHARACTER_ID to characterID))
  }

  fun setCipherKeyList(context: Context, cipherKeyList: JSONArray?) {
    set(context, mapOf(KEY_CIPHER_KEY_LIST to cipherKeyList))
  }

  fun setConnectedChannelsByAuthServer(context: Context, connectedChannelsByAuthServer: Map<String, String>?) {
    set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to connectedChannelsByAuthServer))
  }

  fun setCreatedSessionCount(context: Context, createdSessionCount: Long) {
    set(context, mapOf(KEY_CREATED_SESSION_COUNT to createdSessionCount))
  }

  fun setDeviceKey(context: Context, deviceKey: String?) {
    set(context, mapOf(KEY_DEVICE_KEY to deviceKey))
  }

  fun setGameToken(context: Context, gameToken: String?) {
    set(context, mapOf(KEY_GAME_TOKEN to gameToken))
  }

  fun setJoinedCountryCode(context: Context, joinedCountryCode: String?) {
    set(context, mapOf(KEY_JOINED_COUNTRY_CODE to joinedCountryCode))
  }

  fun setPlayerID(context: Context, playerID: String?) {
    set(context, mapOf(KEY_PLAYER_ID to playerID))
  }

  fun setRegion(context: Context, region: String?) {
    set(context, mapOf(KEY_REGION to region))
  }

  /**
   * Only one session listener is held; a new one replaces it and null removes it.
   */
  fun setSessionEventListener(sessionEventListener: SessionEventListener?) {
    AuthDataManager.sessionEventListener = sessionEventListener
  }

  fun setShownTermsOfService(context: Context, playerID: String) {
    // Each player gets a separate flag, the string "TRUE" under "TERMS_OF_SERVICE" followed by the
    // player ID.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TERMS_OF_SERVICE" + playerID, "TRUE").apply()
  }

  fun setWorldID(context: Context, worldID: String?) {
    set(context, mapOf(KEY_WORLD_ID to worldID))
  }

  interface SessionEventListener {
    fun onSessionChanged(sessionEvent: Int)
  }
}
