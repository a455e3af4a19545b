package org.evnenex.tyty.proxy

import android.net.Uri

import fi.iki.elonen.NanoHTTPD

import java.io.FilterInputStream
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

import org.evnenex.tyty.util.FileLogger

/**
 * OkHttp is told not to follow redirects itself, so every upstream call goes through
 * WebDavRedirectHelper.executeWithResolvedRequest. Port 0 lets the system pick a free port, and
 * the socket is bound to loopback only.
 */
class WebDavSubtitleProxyServer(
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) : NanoHTTPD("127.0.0.1", 0) {

    /**
     * lastAccessedAtMs is volatile because serve writes it on NanoHTTPD request threads while
     * cleanupExpiredSessions reads it on the caller's thread.
     */
    private data class SubtitleProxySession(
        val sessionId: String,
        val originalUrl: String,
        val fileName: String,
        val headers: Map<String, String>,
        @Volatile var lastAccessedAtMs: Long = System.currentTimeMillis(),
    )

    /**
     * Keyed by the UUID string that forms the second path segment of each proxy URI; a concurrent
     * map because NanoHTTPD serves requests on its own threads.
     */
    private val sessions = ConcurrentHashMap<String, SubtitleProxySession>()

    fun getActualPort(): Int = listeningPort

    fun createProxyUri(
        originalUrl: String,
        fileName: String,
        headers: Map<String, String>,
    ): Uri {
        val safeFileName = sanitizeFileName(
            fileName = fileName.ifBlank { extractFileNameFromUrl(originalUrl) },
        )
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = SubtitleProxySession(
            sessionId = sessionId,
            originalUrl = originalUrl,
            fileName = safeFileName,
            headers = LinkedHashMap(headers),
        )
        // appendPath percent-encodes each segment, so a name such as "my sub.srt" stays one
        // segment. serve reads only the id segment and ignores the trailing name.
        return Uri.Builder()
            .scheme("http")
            .encodedAuthority("127.0.0.1:${getActualPort()}")
            .appendPath("subtitle")
            .appendPath(sessionId)
            .appendPath(safeFileName)
            .build()
    }

    /**
     * Removes every session idle for at least idleTimeoutMs and returns how many were removed.
     * With the default of 300000 ms, a session last touched 300000 ms ago is removed. Ids are
     * collected first and then removed from the map.
     */
    fun cleanupExpiredSessions(
        idleTimeoutMs: Long = DEFAULT_SESSION_IDLE_TIMEOUT_MS,
    ): Int {
        val nowMs = System.currentTimeMillis()
        val expiredSessionIds = sessions.values
            .filter { session -> nowMs - session.lastAccessedAtMs >= idleTimeoutMs }
            .map { session -> session.sessionId }
        expiredSessionIds.forEach { sessionId ->
            sessions.remove(sessionId)
        }
        return expiredSessionIds.size
    }

    override fun serve(session: IHTTPSession): Response {
        val requestPath = session.uri ?: return newNotFoundResponse("Missing subtitle path")
        if (!requestPath.startsWith(PATH_PREFIX)) {
            return newNotFoundResponse("Unknown subtitle proxy path")
        }

        val pathRemainder = requestPath.removePrefix(PATH_PREFIX)
        // For "/subtitle/abc/movie.srt", the remainder is "abc/movie.srt" and the id is "abc". The
        // rest of the path is not checked.
        val sessionId = pathRemainder.substringBefore('/').trim()
        if (sessionId.isEmpty()) {
            return newNotFoundResponse("Missing subtitle session ID")
        }

        val proxySession = sessions[sessionId]
            ?: return newNotFoundResponse("Subtitle proxy session not found")
        // The access time is refreshed before the method check, so even a rejected method keeps
        // the session from expiring.
        proxySession.lastAccessedAtMs = System.currentTimeMillis()

        return when (session.method) {
            Method.GET -> proxyUpstream(session, proxySession)
            Method.HEAD -> proxyUpstream(session, proxySession)
            else -> newMethodNotAllowedResponse()
        }
    }

    private fun proxyUpstream(
        requestSession: IHTTPSession,
        subtitleSession: SubtitleProxySession,
    ): Response {
        try {
            val upstreamRequestBuilder = Request.Builder()
                .url(subtitleSession.originalUrl)

            // Blank values are skipped, and header() replaces any earlier value under the same
            // name.
            subtitleSession.headers.forEach { (name, value) ->
                if (value.isNotBlank()) {
                    upstreamRequestBuilder.header(name, value)
                }
            }

            // NanoHTTPD stores request header names in lower case, which is why the lookups use
            // "range" and "if-range".
            requestSession.headers["range"]
                ?.takeIf { it.isNotBlank() }
                ?.let { rangeHeader ->
                    upstreamRequestBuilder.header("Range", rangeHeader)
                }
            requestSession.headers["if-range"]
                ?.takeIf { it.isNotBlank() }
                ?.let { ifRangeHeader ->
                    upstreamRequestBuilder.header("If-Range", ifRangeHeader)
                }

            if (requestSession.method == Method.HEAD) {
                upstreamRequestBuilder.head()
            } else {
                upstreamRequestBuilder.get()
            }

            // Any exception from building or running the request, including a bad stored URL,
            // lands in the catch below and becomes a 500 plain-text reply.
            val resolvedRequestResult = WebDavRedirectHelper.executeWithResolvedRequest(
                client = okHttpClient,
                request = upstreamRequestBuilder.build(),
                sourceType = ProxySourceType.WEBDAV,
                logTag = TAG,
            )

            return buildProxyResponse(
                requestMethod = requestSession.method,
                subtitleSession = subtitleSession,
                resolvedRequestResult = resolvedRequestResult,
            )
        } catch (error: Exception) {
            FileLogger.e(
                TAG,
                "Subtitle proxy request failed, originalUrl=${subtitleSession.originalUrl}, fileName=${subtitleSession.fileName}",
                error,
            )
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAIN,
                "Subtitle proxy error: ${error.message ?: "unknown"}",
            )
        }
    }

    private fun buildProxyResponse(
        requestMethod: Method,
        subtitleSession: SubtitleProxySession,
        resolvedRequestResult: WebDavRedirectHelper.ResolvedRequestResult,
    ): Response {
        val upstreamResponse = resolvedRequestResult.response
        val responseBody = upstreamResponse.body
        val contentLength = extractContentLength(upstreamResponse, responseBody)
        // The media type is taken from the body's parsed type first, then the raw Content-Type
        // header, then a guess from the file name's extension.
        val mediaType = responseBody.contentType()?.toString()
            ?: upstreamResponse.header("Content-Type")
            ?: guessMimeType(subtitleSession.fileName)
        val status = toNanoStatus(upstreamResponse.code, upstreamResponse.message)

        // A 416 gets an empty body and no Content-Length, but other upstream headers such as
        // Content-Range are copied. The upstream response is closed at once.
        if (upstreamResponse.code == 416) {
            return newFixedLengthResponse(status, MIME_PLAIN, "").also { response ->
                copyResponseHeaders(
                    upstreamResponse = upstreamResponse,
                    response = response,
                    includeContentLength = false,
                )
                upstreamResponse.close()
            }
        }

        // HEAD sends no body, but it does copy the upstream Content-Length so the client can learn
        // the file size.
        if (requestMethod == Method.HEAD) {
            return newFixedLengthResponse(status, mediaType, "").also { response ->
                copyResponseHeaders(
                    upstreamResponse = upstreamResponse,
                    response = response,
                    includeContentLength = true,
                )
                upstreamResponse.close()
            }
        }

        // NanoHTTPD closes this stream after sending, which releases the upstream response through
        // ResponseBodyInputStream.close.
        val bodyStream = ResponseBodyInputStream(responseBody.byteStream(), upstreamResponse)
        // A known length gives a fixed-length reply; -1 from extractContentLength switches to
        // chunked transfer.
        val response = if (contentLength >= 0L) {
            newFixedLengthResponse(status, mediaType, bodyStream, contentLength)
        } else {
            newChunkedResponse(status, mediaType, bodyStream)
        }
        copyResponseHeaders(
            upstreamResponse = upstreamResponse,
            response = response,
            includeContentLength = false,
        )
        return response
    }

    /**
     * A parseable, non-negative Content-Length header wins; otherwise the body's own length is
     * used. OkHttp reports -1 when the length is unknown. For example, a header of "abc" with body
     * length 1200 returns 1200.
     */
    private fun extractContentLength(
        upstreamResponse: okhttp3.Response,
        upstreamBody: ResponseBody,
    ): Long {
        val headerLength = upstreamResponse.header("Content-Length")
            ?.trim()
            ?.toLongOrNull()
        if (headerLength != null && headerLength >= 0L) {
            return headerLength
        }
        val bodyLength = upstreamBody.contentLength()
        return if (bodyLength >= 0L) bodyLength else -1L
    }

    private fun copyResponseHeaders(
        upstreamResponse: okhttp3.Response,
        response: Response,
        includeContentLength: Boolean,
    ) {
        // These headers are left out because NanoHTTPD writes framing and type headers from the
        // Response itself, and copying them would send duplicates.
        val blockedHeaders = mutableSetOf(
            "content-length",
            "content-type",
            "connection",
            "transfer-encoding",
        )

        upstreamResponse.headers.names().forEach { headerName ->
            val lowerCaseHeaderName = headerName.lowercase(Locale.ROOT)
            if (lowerCaseHeaderName in blockedHeaders) {
                return@forEach
            }
            // Every value of a repeated header is added, so multi-valued headers such as
            // Set-Cookie keep all their entries.
            upstreamResponse.headers.values(headerName).forEach { headerValue ->
                response.addHeader(headerName, headerValue)
            }
        }

        if (includeContentLength) {
            upstreamResponse.header("Content-Length")?.let { contentLength ->
                response.addHeader("Content-Length", contentLength)
            }
        }
    }

    /**
     * Common codes map to NanoHTTPD's Status values, and all five redirect codes collapse to
     * Status.REDIRECT. Any other code gets an ad hoc IStatus.
     */
    private fun toNanoStatus(
        code: Int,
        message: String?,
    ): Response.IStatus {
        val knownStatus = when (code) {
            200 -> Response.Status.OK
            206 -> Response.Status.PARTIAL_CONTENT
            301, 302, 303, 307, 308 -> Response.Status.REDIRECT
            304 -> Response.Status.NOT_MODIFIED
            400 -> Response.Status.BAD_REQUEST
            401 -> Response.Status.UNAUTHORIZED
            403 -> Response.Status.FORBIDDEN
            404 -> Response.Status.NOT_FOUND
            405 -> Response.Status.METHOD_NOT_ALLOWED
            416 -> Response.Status.RANGE_NOT_SATISFIABLE
            500 -> Response.Status.INTERNAL_ERROR
            503 -> Response.Status.SERVICE_UNAVAILABLE
            else -> null
        }
        if (knownStatus != null) {
            return knownStatus
        }

        // For 429 with message "Too Many Requests", the description is "429 Too Many Requests";
        // with a null or empty message it trims to "429".
        val descriptionText = "$code ${message.orEmpty()}".trim()
        return object : Response.IStatus {
            override fun getDescription(): String = descriptionText

            override fun getRequestStatus(): Int = code
        }
    }

    /**
     * Matching is case-insensitive, so "Movie.ASS" gives "text/x-ssa". Any unlisted extension,
     * including none, falls back to SubRip.
     */
    private fun guessMimeType(fileName: String): String {
        val normalizedFileName = fileName.lowercase(Locale.ROOT)
        return when {
            normalizedFileName.endsWith(".ssa") || normalizedFileName.endsWith(".ass") -> "text/x-ssa"
            normalizedFileName.endsWith(".vtt") -> "text/vtt"
            normalizedFileName.endsWith(".ttml") ||
                normalizedFileName.endsWith(".xml") ||
                normalizedFileName.endsWith(".dfxp") -> "application/ttml+xml"
            else -> "application/x-subrip"
        }
    }

    private fun extractFileNameFromUrl(url: String): String {
        // lastPathSegment is already percent-decoded. A URL ending in "/" or with no path yields
        // the default name.
        val parsedUri = Uri.parse(url)
        val lastSegment = parsedUri.lastPathSegment
        if (!lastSegment.isNullOrBlank()) {
            return lastSegment
        }
        return DEFAULT_SUBTITLE_FILE_NAME
    }

    /**
     * Keeps only the part after the last slash of either kind. For example, "dir\sub\a.srt"
     * becomes "a.srt", while "  " or "folder/" becomes "subtitle.srt". This keeps the name to a
     * single URI segment.
     */
    private fun sanitizeFileName(fileName: String): String {
        val normalizedFileName = fileName
            .replace('\\', '/')
            .substringAfterLast('/')
            .trim()
        return normalizedFileName.ifEmpty { DEFAULT_SUBTITLE_FILE_NAME }
    }

    private fun newNotFoundResponse(message: String): Response {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAIN, message)
    }

    private fun newMethodNotAllowedResponse(): Response {
        return newFixedLengthResponse(
            Response.Status.METHOD_NOT_ALLOWED,
            MIME_PLAIN,
            "Method Not Allowed",
        )
    }

    /**
     * Ties the upstream response's lifetime to the stream handed to NanoHTTPD.
     */
    private class ResponseBodyInputStream(
        inputStream: InputStream,
        private val upstreamResponse: okhttp3.Response,
    ) : FilterInputStream(inputStream) {
        override fun close() {
            // The finally block closes the upstream response even when closing the wrapped stream
            // throws.
            try {
                super.close()
            } finally {
                upstreamResponse.close()
            }
        }
    }

    companion object {
        private const val TAG = "WebDavSubtitleProxy"
        private const val MIME_PLAIN = "text/plain"
        private const val PATH_PREFIX = "/subtitle/"
        private const val DEFAULT_SUBTITLE_FILE_NAME = "subtitle.srt"
        /**
         * 5 × 60 × 1000 = 300000 ms, that is five minutes of inactivity.
         */
        private const val DEFAULT_SESSION_IDLE_TIMEOUT_MS = 5L * 60L * 1000L
    }
}
