package ru.galterel.magistral

import java.net.URI

/** Свои хосты: ссылки на скачивание принимаются только с них. */
object Domains {
    private val OURS = setOf("updates-host.example", URI(BuildConfig.BASE_URL).host)

    /** Только https на своих хостах или, если задан debugBase, ссылки под ним. */
    fun isOurs(url: String, debugBase: String?): Boolean {
        if (debugBase != null && url.startsWith(debugBase.trimEnd('/') + "/")) return true
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme == "https" && uri.host?.lowercase() in OURS
    }
}
