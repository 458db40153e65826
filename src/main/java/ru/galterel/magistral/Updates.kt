/*
 * Fetches a JSON update manifest on background threads, then switches to the UI thread to show a
 * prompt, show a toast or open the download link in a browser. Each public entry point starts a
 * thread that calls latest(), which fetches and validates the manifest, and then posts the result
 * back with runOnUiThread. Every browser launch goes through openDownload, which checks the domain
 * again. The "magistral.updates" preferences keep the last check time and one skipped version code
 * between runs, and each call makes a fresh request.
 */
package ru.galterel.magistral

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updates {

    /**
     * Twelve hours: 12 × 3,600,000 ms = 43,200,000 ms.
     */
    private const val EVERY_MS = 12 * 3600_000L

    // Update manifest; only download URLs accepted by Domains.isOurs are used.
    private const val VERSION_URL = "https://updates-host.example/app/version.json"

    // Checks at most once per EVERY_MS and offers the new version in a dialog.
    fun checkLater(activity: Activity) {
        val prefs = activity.getSharedPreferences("magistral.updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing "checkedAt" defaults to 0, so the first run always checks; a last check at
        // 1,000 ms and now at 43,000,000 ms gives 42,999,000 < 43,200,000, so it returns.
        if (now - prefs.getLong("checkedAt", 0L) < EVERY_MS) return
        // The timestamp is saved before the network call, so a failed fetch still waits a full
        // interval before the next attempt.
        prefs.edit().putLong("checkedAt", now).apply()

        Thread {
            // A null result from a network error, bad JSON or rejected fields ends the thread
            // without any message.
            val info = latest() ?: return@Thread
            // "skipped" holds one code only, so a newer release prompts again after a skip.
            if (info.code <= BuildConfig.VERSION_CODE || prefs.getInt("skipped", 0) == info.code) return@Thread
            activity.runOnUiThread {
                // The activity may have finished while the fetch ran, and a dialog must not be
                // shown on it then.
                if (activity.isFinishing) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("Доступна новая версия")
                    .setMessage(
                        "«Магистраль» ${info.name}. Скачайте APK в браузере и установите " +
                        "поверх текущей версии — вход и настройки трекера сохранятся."
                    )
                    .setPositiveButton("Открыть браузер") { _, _ -> openDownload(activity, info.url) }
                    .setNegativeButton("Позже", null)
                    .setNeutralButton("Пропустить эту версию") { _, _ ->
                        prefs.edit().putInt("skipped", info.code).apply()
                    }
                    .show()
            }
        }.start()
    }

    fun checkNow(activity: Activity) {
        Thread {
            // Unlike checkLater, there is no throttle or skipped-version check, and an available
            // update opens the browser at once without a dialog.
            val info = latest()
            activity.runOnUiThread {
                when {
                    info == null -> toast(activity, "Не удалось проверить обновление. Проверьте интернет.")
                    info.code <= BuildConfig.VERSION_CODE -> toast(activity, "У вас последняя версия — ${BuildConfig.VERSION_NAME}")
                    else -> openDownload(activity, info.url)
                }
            }
        }.start()
    }

    // Re-reads the manifest; if it names the same URL, the version check applies,
    // otherwise the given URL is opened (still subject to the domain check).
    fun installFrom(activity: Activity, url: String) {
        Thread {
            val info = latest()
            activity.runOnUiThread {
                when {
                    // A null manifest also falls back to opening the given URL, so a network
                    // failure does not block it.
                    info == null || info.url != url ->
                        openDownload(activity, url)
                    info.code <= BuildConfig.VERSION_CODE ->
                        toast(activity, "У вас последняя версия — ${BuildConfig.VERSION_NAME}")
                    else -> openDownload(activity, info.url)
                }
            }
        }.start()
    }

    data class Info(val code: Int, val name: String, val url: String, val sha256: String)

    private val SHA_RE = Regex("^[0-9a-f]{64}$")

    /**
     * Any exception from fetch or JSON parsing becomes null; missing fields default to 0 or "",
     * and the takeIf then rejects them.
     */
    private fun latest(): Info? = runCatching {
        val j = fetch(VERSION_URL)
        Info(
            code = j.optInt("versionCode", 0),
            name = j.optString("versionName", ""),
            url = j.optString("url", ""),
            sha256 = j.optString("sha256", "").lowercase(),
        ).takeIf {
            it.code > 0 && Domains.isOurs(it.url, debugBase) &&
                SHA_RE.matches(it.sha256)
        }
    }.getOrNull()

    private fun openDownload(activity: Activity, url: String) {
        // Returns with no toast when the URL fails the check.
        if (!Domains.isOurs(url, debugBase)) return
        // startActivity throws if no app handles the browsable view intent, and that case shows
        // the toast instead.
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
            )
        }.onFailure {
            toast(activity, "Не удалось открыть браузер. Скачайте обновление на updates-host.example/app")
        }
    }

    private fun toast(activity: Activity, s: String) = Toast.makeText(activity, s, Toast.LENGTH_LONG).show()

    private fun fetch(url: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        c.useCaches = false
        c.setRequestProperty("User-Agent", "MagistralApp/${BuildConfig.VERSION_NAME} (updates)")
        try {
            // Any status other than 200 throws, and latest turns that into null.
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            return JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            // Runs on both the success and failure paths, so the connection is always released.
            c.disconnect()
        }
    }

    // No debug host in this build.
    private val debugBase: String?
        get() = null
}
