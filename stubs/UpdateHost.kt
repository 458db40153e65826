// Stand-in for the update host that Updates reads (not the real one): an HTTPS server on
// 127.0.0.1:443 serving the manifest file at /app/version.json, 404 while the file is missing.
// The test JVM's jdk.net.hosts.file maps the host here and its trust store holds this server's
// certificate (pom.xml, build/prepare.sh), so Updates keeps its own address.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateHost(val manifest: File) {
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    @Volatile var hits = 0

    init {
        val pass = "magistral".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("updates.keystore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, pass)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/app/version.json") { ex ->
            hits++
            val out = if (manifest.exists()) manifest.readBytes() else null
            ex.sendResponseHeaders(if (out != null) 200 else 404, out?.size?.toLong() ?: -1L)
            ex.responseBody.use { s -> out?.let { s.write(it) } }
        }
        https.start()
    }

    fun stop() = https.stop(0)
}
