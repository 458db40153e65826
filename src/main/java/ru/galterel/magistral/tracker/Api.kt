/*
 * Talks to the backend over HttpURLConnection. state() makes a GET for the current mode and next
 * window start; send() POSTs a batch of points and gets back the mode and a Retry-After delay.
 * Both go through call(), which returns the status code, the parsed JSON of a 2xx body and the raw
 * Retry-After header. Any exception is turned into FAILED with no JSON.
 */
package ru.galterel.magistral.tracker

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Два запроса к бэкенду. Неудавшийся запрос даёт код FAILED, который не HTTP-статус.
 */
object Api {
    const val FAILED = -1

    /**
     * nextFromMs is null when the field is missing, zero or negative, or when no JSON came back.
     */
    data class StateResult(val code: Int, val mode: Mode, val nextFromMs: Long?)

    data class SendResult(val code: Int, val mode: Mode, val retryAfterMs: Long?)

    fun state(server: String, key: String, version: String): StateResult {
        val (code, json, _) = call("$server/api/state", key, version, null)
        return StateResult(
            code, Mode.of(json?.optString("mode")), json?.optLong("nextFrom", 0L)?.takeIf { it > 0 },
        )
    }

    fun send(server: String, key: String, body: String, version: String): SendResult {
        val (code, json, retryAfter) = call("$server/api/points", key, version, body)
        // A missing header stays null; otherwise Policy.retryAfterMs turns the text into
        // milliseconds.
        return SendResult(code, Mode.of(json?.optString("mode")), retryAfter?.let(Policy::retryAfterMs))
    }

    private fun call(url: String, key: String, version: String, body: String?): Triple<Int, JSONObject?, String?> =
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 10_000
            c.useCaches = false
            c.setRequestProperty("User-Agent", "MagistralApp/$version (tracker)")
            c.setRequestProperty("Authorization", "Bearer $key")
            try {
                if (body != null) {
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = c.responseCode
                // Only 2xx bodies are read, and an unparseable body leaves json null while the
                // real status code is still returned.
                val json = if (code in 200..299) runCatching {
                    JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                }.getOrNull() else null
                Triple(code, json, c.getHeaderField("Retry-After"))
            } finally {
                // Runs even when writing or reading throws; the outer catch then maps that
                // exception to FAILED.
                c.disconnect()
            }
        } catch (e: Exception) {
            Triple(FAILED, null, null)
        }
}
