package org.evnenex.tyty.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory

/**
 * Stand-in network for the hosts that the app's code names as fixed HTTPS hosts (api.cloud.189.cn,
 * cloud.189.cn, upload.cloud.189.cn, piaofang.maoyan.com, image.tmdb.org). The test JVM resolves them
 * to 127.0.0.1 (-Djdk.net.hosts.file) and trusts this server's certificate (-Djavax.net.ssl.trustStore),
 * both written by src/build/stub-tls.sh. One HTTPS server on 127.0.0.1:443 hands each request to the
 * handler routed for its Host header; each stand-in registers its own handler.
 */
object FixedHostsServer {
    private val routes = ConcurrentHashMap<String, (NanoHTTPD.IHTTPSession) -> NanoHTTPD.Response>()
    private var server: NanoHTTPD? = null

    fun route(host: String, handler: (NanoHTTPD.IHTTPSession) -> NanoHTTPD.Response) {
        routes[host.lowercase()] = handler
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val storePath = System.getProperty("javax.net.ssl.trustStore")
            ?: error("javax.net.ssl.trustStore is not set: run through Maven (pom.xml stub.args)")
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(storePath).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val https = object : NanoHTTPD("127.0.0.1", 443) {
            override fun serve(session: IHTTPSession): Response {
                val host = session.headers["host"].orEmpty().substringBefore(':').lowercase()
                val handler = routes[host]
                    ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no stand-in for $host")
                return try {
                    handler(session)
                } catch (e: Exception) {
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString())
                }
            }
        }
        https.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagers), null)
        https.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        server = https
    }
}
