package ru.galterel.magistral

import android.content.Context

/** Ключ водителя и адрес бэкенда, сохранённые при входе. */
class KeyStore(ctx: Context) {
    private val prefs = ctx.applicationContext
        .getSharedPreferences("magistral.keys", Context.MODE_PRIVATE)

    /** (ключ, сервер) или null, пока водитель не вошёл. */
    fun load(): Pair<String, String>? {
        val key = prefs.getString("key", null) ?: return null
        return key to (prefs.getString("server", null) ?: BuildConfig.BASE_URL)
    }

    fun save(key: String, server: String) =
        prefs.edit().putString("key", key).putString("server", server).apply()
}
