/*
 * Wraps one private SharedPreferences file so the service, its companion helpers and restarts
 * share the same tracking flags and timestamps. Every getter re-reads the preferences and every
 * setter writes through apply(), so separate instances, such as the one in TrackerService.stop,
 * stay in step. nextFrom stores null as 0, and any non-positive stored value reads back as null.
 */
package ru.galterel.magistral.tracker

import android.content.Context
import android.content.SharedPreferences

/**
 * Состояние слежки для foreground-сервиса.
 */
class TrackerState(ctx: Context) {
    private val prefs = ctx.applicationContext
        .getSharedPreferences("magistral.trackerstate", Context.MODE_PRIVATE)

    /** Водитель хочет писать трек. Пользовательский выключатель. */
    var armed: Boolean
        get() = prefs.getBoolean("armed", false)
        set(v) = prefs.edit().putBoolean("armed", v).apply()

    /**
     * Stored as the mode's wire string; a missing key passes null to Mode.of.
     */
    var mode: Mode
        get() = Mode.of(prefs.getString("mode", null))
        set(v) = prefs.edit().putString("mode", v.wire).apply()

    var nextFrom: Long?
        get() = prefs.getLong("nextFrom", 0L).takeIf { it > 0 }
        set(v) = prefs.edit().putLong("nextFrom", v ?: 0L).apply()

    /**
     * Wall-clock end of the manual tracking window, 0 when no window has been set.
     */
    var manualUntil: Long
        get() = prefs.getLong("manualUntil", 0L)
        set(v) = prefs.edit().putLong("manualUntil", v).apply()

    var lastSentAt: Long
        get() = prefs.getLong("lastSentAt", 0L)
        set(v) = prefs.edit().putLong("lastSentAt", v).apply()

    var lastFixAt: Long
        get() = prefs.getLong("lastFixAt", 0L)
        set(v) = prefs.edit().putLong("lastFixAt", v).apply()

    /** Сервис сейчас работает. */
    var running: Boolean
        get() = prefs.getBoolean("running", false)
        set(v) = prefs.edit().putBoolean("running", v).apply()

    /** Сброс всего состояния. */
    fun clear() = prefs.edit().clear().apply()
}
