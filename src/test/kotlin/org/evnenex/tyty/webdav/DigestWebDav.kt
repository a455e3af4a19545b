/*
 * A JDK HttpServer on an ephemeral loopback port checks each request against one nonce made at
 * construction, and answers 401 with a Digest challenge unless the request's Digest answer is
 * valid. Valid requests are replayed with OkHttp to the rclone server at dav.port with the same
 * method, raw path and body. The response's status, Content-Type and body are copied back to the
 * client. close stops the server without delay.
 */
package org.evnenex.tyty.webdav

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A WebDAV endpoint that demands Digest auth (MD5, qop=auth), in front of [dav]: a request whose
 * Digest answer checks out goes on to rclone with rclone's Basic credentials, any other gets 401.
 */
class DigestWebDav(private val dav: RcloneWebDav) : AutoCloseable {

    private val realm = "tyty"
    private val nonce = UUID.randomUUID().toString()
    private val client = OkHttpClient()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/dav"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                // The body is read before the auth check so it can be forwarded later; an empty
                // body is forwarded as no body at all.
                val body = it.requestBody.readBytes()
                if (!authorized(it.requestMethod, it.requestHeaders.getFirst("Authorization"))) {
                    it.responseHeaders.add("WWW-Authenticate", "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5")
                    // A length of -1 tells HttpServer that the response has no body.
                    it.sendResponseHeaders(401, -1)
                    return@use
                }
                // Only the raw path is forwarded, the Authorization header is replaced with
                // rclone's Basic credentials, and Depth defaults to 0 when the client sent none.
                val request = Request.Builder().url("http://127.0.0.1:${dav.port}${it.requestURI.rawPath}")
                    .method(it.requestMethod, body.takeIf { bytes -> bytes.isNotEmpty() }?.toRequestBody())
                    .header("Authorization", Credentials.basic(dav.user, dav.pass))
                    .header("Depth", it.requestHeaders.getFirst("Depth") ?: "0")
                    .build()
                client.newCall(request).execute().use { response ->
                    val bytes = response.body.bytes()
                    response.header("Content-Type")?.let { type -> it.responseHeaders.add("Content-Type", type) }
                    // An empty body is sent with length -1, and any other body with its exact
                    // size.
                    it.sendResponseHeaders(response.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            }
        }
        server.start()
    }

    private fun authorized(method: String, header: String?): Boolean {
        if (header == null || !header.startsWith("Digest ")) return false
        // Parses key=value pairs whose value is either quoted (group 2) or bare up to a comma or
        // space (group 3); for example, nc=00000001 lands in group 3 and uri="/dav/" lands in
        // group 2.
        val p = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").findAll(header.removePrefix("Digest "))
            .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        // The expected answer is MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 = MD5(user:realm:pass)
        // and HA2 = MD5(method:uri), and the nonce must be the one this server issued.
        val ha1 = md5("${dav.user}:$realm:${dav.pass}")
        val ha2 = md5("$method:${p["uri"]}")
        return p["nonce"] == nonce && p["response"] == md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2")
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun close() = server.stop(0)
}
