/*
 * serve handles each request in a fixed order: it records the hit, checks Basic auth, answers a
 * configured redirect, looks up the file and then parses Range. Hits go into a
 * CopyOnWriteArrayList because NanoHTTPD serves requests on its own threads while the test thread
 * reads the list. The server binds an ephemeral loopback port and starts in init, so url and hits
 * can be used right after construction.
 */
package org.evnenex.tyty.proxy

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Credentials

/**
 * A loopback upstream for the proxy tests, as a WebDAV server or a download host serves a file:
 * GET with a single Range (206 + Content-Range, 416 past the end), optional Basic auth, optional
 * redirects; ignoresRange answers every GET with the whole file (200), still advertising
 * Accept-Ranges, as some servers do. Every request is recorded.
 */
class UpstreamServer(
    private val files: Map<String, ByteArray>,
    private val username: String? = null,
    private val password: String? = null,
    private val redirects: Map<String, String> = emptyMap(),
    private val ignoresRange: Boolean = false
) : NanoHTTPD("127.0.0.1", 0) {

    data class Hit(val path: String, val range: String?, val authorization: String?)

    val hits = CopyOnWriteArrayList<Hit>()
    val url: String get() = "http://127.0.0.1:$listeningPort"

    init {
        // The second argument runs NanoHTTPD's threads as daemons.
        start(SOCKET_READ_TIMEOUT, true)
    }

    fun hitsFor(path: String) = hits.filter { it.path == path }

    override fun serve(session: IHTTPSession): Response {
        val range = session.headers["range"]
        // The hit is recorded before the auth check, so rejected requests are counted too.
        hits += Hit(session.uri, range, session.headers["authorization"])
        // The expected header is built from the configured name and password (empty when the
        // password is null); a missing or different header gets 401 with a Basic challenge.
        if (username != null && session.headers["authorization"] != Credentials.basic(username, password.orEmpty())) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "auth")
                .apply { addHeader("WWW-Authenticate", "Basic realm=\"test\"") }
        }
        // Redirects are checked before files, so a path listed in redirects never serves bytes
        // itself.
        redirects[session.uri]?.let { target ->
            return newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "")
                .apply { addHeader("Location", target) }
        }
        val data = files[session.uri] ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        // Only a single bytes range matches; a missing header, a multi-range value or ignoresRange
        // all fall through to a full 200.
        val match = Regex("""bytes=(\d*)-(\d*)""").matchEntire(range.orEmpty().trim())?.takeUnless { ignoresRange }
        if (match == null) {
            return newFixedLengthResponse(Response.Status.OK, "video/mp4", ByteArrayInputStream(data), data.size.toLong())
                .apply { addHeader("Accept-Ranges", "bytes") }
        }
        val (a, b) = match.destructured
        val length = data.size.toLong()
        // For a length of 1000: "bytes=-100" gives 900–999, "bytes=900-" gives 900–999, and
        // "bytes=900-5000" caps the end at 999.
        val start = if (a.isEmpty()) (length - b.toLong()).coerceAtLeast(0) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) length - 1 else minOf(b.toLong(), length - 1)
        if (start >= length || start > end) {
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                .apply { addHeader("Content-Range", "bytes */$length") }
        }
        return newFixedLengthResponse(
            Response.Status.PARTIAL_CONTENT,
            "video/mp4",
            ByteArrayInputStream(data, start.toInt(), (end - start + 1).toInt()),
            end - start + 1
        ).apply {
            addHeader("Content-Range", "bytes $start-$end/$length")
            addHeader("Accept-Ranges", "bytes")
        }
    }
}
