// Stand-in for the Magistral backend (not the real service): a local HTTP server on 127.0.0.1
// answering the two calls that tracker.Api makes. The mode and next window it answers come from
// its settings; it stores and prints each point it receives and answers 401 to a wrong key.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendStub(private val key: String, var mode: String = "trip", var nextFrom: Long = 0L) {
    /** Settings for a failing backend: this status on every call, with this Retry-After. */
    var failWith = 0
    var retryAfter: String? = null
    @Volatile var requests = 0
    val points = CopyOnWriteArrayList<JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { ex ->
            requests++
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val code = when {
                ex.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401
                failWith != 0 -> failWith
                ex.requestURI.path == "/api/state" -> 200
                ex.requestURI.path == "/api/points" && ex.requestMethod == "POST" -> {
                    val got = JSONObject(body).getJSONArray("points")
                    for (i in 0 until got.length()) {
                        points += got.getJSONObject(i)
                        println("backend stand-in received: ${got.getJSONObject(i)}")
                    }
                    200
                }
                else -> 404
            }
            retryAfter?.let { ex.responseHeaders.add("Retry-After", it) }
            val out = JSONObject().put("mode", mode).put("nextFrom", nextFrom).toString().toByteArray()
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
