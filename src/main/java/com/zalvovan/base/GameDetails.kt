/*
 * Keeps game string settings in a private SharedPreferences file and tells registered listeners
 * when a value written through set differs from the stored one. set reads the old value, writes
 * the new one with apply, and then calls the listeners. The listeners run on a snapshot of the
 * list, so a listener may add or remove listeners during a round without changing who is called in
 * that round.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector

/**
 * Model class for Game.
 *
 * This class handles the game client information.
 */
internal object GameDetails {
    const val KEY_LANGUAGE = "language"

    private const val GAME_SHARED_PREFERENCES_NAME = "ZalvovanS.Game"

    private fun getSharedPreferences(context: Context, name: String) =
            context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val listeners = Vector<(context: Context, key: String, newValue: String?, oldValue: String?) -> Unit>()
    private fun notify(context: Context, key: String, newValue: String?, oldValue: String?) {
        // The copy is taken under the lock, so listeners added or removed while notification runs
        // do not affect the current loop.
        val currentListeners = synchronized(this) { listeners.toTypedArray() }
        var i = currentListeners.size
        // Listeners are called in reverse order of registration, so the most recently added one
        // runs first.
        while (--i >= 0) {
            currentListeners[i].invoke(context, key, newValue, oldValue)
        }
    }

    fun addListener(listener: (context: Context, key: String, newValue: String?, oldValue: String?) -> Unit) {
        listeners.add(listener)
    }

    operator fun get(context: Context, key: String): String? {
        return try {
            val sharedPreferences = getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME)
            sharedPreferences.getString(key, null)
        } catch (e: ClassCastException) {
            null
        }
    }

    /**
     * The removal matches by equality, so the caller must pass the same function object that was
     * added.
     */
    fun removeListener(listener: (context: Context, key: String, newValue: String?, oldValue: String?) -> Unit) {
        listeners.remove(listener)
    }

    operator fun set(context: Context, key: String, value: String?) {
        // The old value is read before the write. Because get gives null for a missing key,
        // setting null on a missing key notifies no one.
        val oldValue = get(context, key)

        val sharedPreferences = getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME)
        sharedPreferences.edit().putString(key, value).apply()

        // The values are compared as strings, so writing "en" over "en" triggers no notification.
        if (oldValue != value) {
            notify(context, key, value, oldValue)
        }
    }
}
