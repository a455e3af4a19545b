/*
 * Serves a loopback HTTP proxy that maps /proxy/<session> GET requests onto remote resources held
 * by proxy sessions. Requests are routed by their Range header. Full reads and open-ended ranges
 * stream from a block cache that background downloads fill. Bounded ranges are answered from the
 * cache or forwarded upstream. When upstream ignores ranges, the full body is fetched and trimmed
 * locally. Upstream calls go through executeUpstreamRequest, and their responses update the
 * session's length, type and range support for later requests. The streaming body wrappers hold an
 * active-stream slot on the session until they are closed.
 */
package org.evnenex.tyty.proxy

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.evnenex.tyty.util.FileLogger

class LocalHttpProxyServer(
    private val sessionManager: ProxySessionManager,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectionPool(ConnectionPool(4, 30L, TimeUnit.SECONDS))
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = 4 })
        .build()
) : NanoHTTPD("127.0.0.1", 0) {

    companion object {
        private const val TAG = "LocalHttpProxyServer"
        private const val PATH_PREFIX = "/proxy/"
        /**
         * The largest range that can still count as a startup tail probe: 4,194,304 bytes, which
         * is 4 MiB.
         */
        private const val TAIL_PROBE_MAX_LENGTH_BYTES = 4_194_304L
        /**
         * Tail probes are only recognised within 15 s of the session's createdAtMs.
         */
        private const val STARTUP_TAIL_PROBE_WINDOW_MS = 15_000L
        /**
         * Bounded range requests wait at most 800 ms for background downloads, polling every 15 ms
         * (about 53 checks), before going upstream directly.
         */
        private const val CACHE_WAIT_TIMEOUT_MS = 800L
        private const val CACHE_WAIT_INTERVAL_MS = 15L
        /**
         * The number of blocks that triggerSequentialPrefetch queues, counting the block that
         * holds the start offset.
         */
        private const val SEQUENTIAL_PREFETCH_BLOCK_COUNT = 8
        private const val OPEN_ENDED_RANGE_PREFETCH_BLOCK_COUNT = SEQUENTIAL_PREFETCH_BLOCK_COUNT
        /**
         * After a seek, the immediate download covers the seek position through the end of the
         * fourth block, counting from the block that holds it.
         */
        private const val SEEK_IMMEDIATE_BLOCK_COUNT = 4
        /**
         * A cache-backed stream waits up to 30 s per block. After that it fails the read with an
         * IOException, which ends the client's response mid-body.
         */
        private const val SEQUENTIAL_BLOCK_WAIT_TIMEOUT_MS = 30_000L
        private const val MIME_BINARY = "application/octet-stream"
        private const val MIME_PLAIN = "text/plain"
        /**
         * An 8 KiB scratch buffer used to discard upstream bytes that come before a locally
         * resolved range.
         */
        private const val CONTROLLED_RANGE_SKIP_BUFFER_SIZE = 8 * 1024
    }

    // Reads NanoHTTPD's bound port, which holds the real port only after start() has bound the
    // socket.
    val actualPort: Int
        get() = listeningPort

    fun proxyUrlFor(sessionId: String): String = "http://127.0.0.1:$actualPort$PATH_PREFIX$sessionId"

    // Entry point that NanoHTTPD calls for each request. A missing or foreign path, an empty
    // session ID or an unknown session gets a plain-text 404. Any method other than GET, HEAD
    // included, gets a 405.
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri ?: return newNotFoundResponse("缺少请求路径")
        if (!uri.startsWith(PATH_PREFIX)) {
            return newNotFoundResponse("未知代理路径")
        }

        // Only the first segment after the prefix is the session ID, so /proxy/abc/movie.mkv and
        // /proxy/abc both resolve to "abc". The rest of the path is ignored.
        val sessionId = uri.removePrefix(PATH_PREFIX).substringBefore('/').trim()
        if (sessionId.isEmpty()) {
            return newNotFoundResponse("缺少会话 ID")
        }

        val proxySession = sessionManager.getSession(sessionId) ?: return newNotFoundResponse("代理会话不存在")

        return when (session.method) {
            Method.GET -> proxyUpstream(session, proxySession)
            else -> newMethodNotAllowedResponse()
        }
    }

    // Routes one GET by its Range header, in this order. With no header, it takes the full-body
    // paths. Any range on a session marked unsupported goes to the controlled fallback. An
    // open-ended range goes to the cache-backed stream. A parsed bounded range tries the cache.
    // Anything not answered by then is forwarded upstream with its range.
    private fun proxyUpstream(
        requestSession: IHTTPSession,
        proxySession: ProxySession
    ): Response {
        // Marks the session as used before anything else, including requests that end in a 416.
        proxySession.updateLastAccessed()

        // NanoHTTPD stores header names in lower case, so "range" matches whatever casing the
        // client sent.
        val rawRangeHeader = requestSession.headers["range"]?.takeIf { it.isNotBlank() }
        val requestedRange = if (rawRangeHeader != null && proxySession.contentLength > 0L) {
            HttpRange.parse(rawRangeHeader, proxySession.contentLength)
                ?: return newRangeNotSatisfiableResponse(proxySession.contentLength)
        } else {
            null
        }

        if (requestSession.method == Method.GET && rawRangeHeader == null) {
            if (proxySession.isRangeUnsupported()) {
                return buildUnsupportedSequentialProxyResponse(proxySession)
            }
            buildSequentialProxyResponse(proxySession)?.let { sequentialResponse ->
                FileLogger.i(
                    TAG,
                    "Serving sequential cached response, session=${proxySession.sessionId}, " +
                        "contentLength=${proxySession.contentLength}"
                )
                return sequentialResponse
            }
            // The check is repeated because the probe inside buildSequentialProxyResponse can
            // change the session's range status along the way.
            if (proxySession.isRangeUnsupported()) {
                return buildUnsupportedSequentialProxyResponse(proxySession)
            }
        }

        // Open-ended means a single "bytes=N-" spec; isOpenEndedRangeRequest has examples.
        val openEndedRangeRequest = requestSession.method == Method.GET && isOpenEndedRangeRequest(rawRangeHeader)
        // On a session marked unsupported, ranges never reach upstream as a Range header. The full
        // body is fetched and the slice is cut locally.
        if (requestSession.method == Method.GET && rawRangeHeader != null && proxySession.isRangeUnsupported()) {
            return buildControlledRangeFallbackResponse(
                proxySession = proxySession,
                requestedRange = requestedRange,
                rawRangeHeader = rawRangeHeader,
                fallbackReason = if (openEndedRangeRequest) {
                    "open-ended-range-unsupported"
                } else {
                    "range-unsupported"
                }
            )
        }

        // An open-ended range first tries the cache-backed stream. If that cannot be prepared, the
        // controlled fallback serves it instead of a plain forward.
        if (requestSession.method == Method.GET && openEndedRangeRequest) {
            if (rawRangeHeader == null) {
                return newRangeNotSatisfiableResponse(proxySession.contentLength)
            }
            buildOpenEndedRangeResponse(
                proxySession = proxySession,
                rawRangeHeader = rawRangeHeader
            )?.let { return it }

            return buildControlledRangeFallbackResponse(
                proxySession = proxySession,
                requestedRange = requestedRange,
                rawRangeHeader = rawRangeHeader,
                fallbackReason = "open-ended-range-controlled"
            )
        }

        // Only parsed bounded ranges reach the cache here. When the length was unknown,
        // requestedRange is null and the raw header goes straight upstream below.
        if (requestSession.method == Method.GET && requestedRange != null) {
            // A tail probe is not treated as a seek, so downloads already running near the
            // playback position are not cancelled. seekAlreadyHandled is true only on the seek
            // path, which has already queued downloads.
            val seekAlreadyHandled = if (isStartupTailProbe(proxySession, requestedRange)) {
                FileLogger.i(
                    TAG,
                    "Detected startup tail probe, session=${proxySession.sessionId}, range=${requestedRange.toHeaderValue()}"
                )
                proxySession.refreshStartupTailProtection()
                false
            } else {
                // On a seek, the session's pending and downloading tasks are cancelled first. Then
                // downloads for the new position are queued with isSeek = true.
                val seekDetected = proxySession.detectAndRecordSeek(requestedRange.start)
                val previousActiveBlock = proxySession.activeBlockIndex
                val activeBlockChanged = proxySession.updateActiveBlock(requestedRange.start)
                if (seekDetected) {
                    val cancelledPendingTasks = sessionManager.cancelPendingDownloads(proxySession.sessionId)
                    val cancelledDownloadingTasks = sessionManager.cancelDownloadingDownloads(proxySession.sessionId)
                    FileLogger.i(
                        TAG,
                        "Seek detected in proxy request flow, session=${proxySession.sessionId}, " +
                            "range=${requestedRange.toHeaderValue()}, activeBlockBefore=$previousActiveBlock, " +
                            "activeBlockAfter=${proxySession.activeBlockIndex}, " +
                            "activeBlockChanged=$activeBlockChanged, " +
                            "cancelledPendingTasks=$cancelledPendingTasks, cancelledDownloadingTasks=$cancelledDownloadingTasks"
                    )
                    triggerBackgroundDownloads(proxySession, requestedRange, isSeek = true)
                    true
                } else {
                    false
                }
            }
            // A cache hit is answered at once from memory, while any seek downloads queued above
            // keep running.
            buildCachedRangeResponse(proxySession, requestedRange)?.let { cachedResponse ->
                FileLogger.i(
                    TAG,
                    "Serving cached range, session=${proxySession.sessionId}, range=${requestedRange.toHeaderValue()}"
                )
                return cachedResponse
            }
            // Without a seek, the uncached parts of the requested range are queued at high
            // priority before the short wait. The seek path has already queued its own.
            if (!seekAlreadyHandled) {
                triggerBackgroundDownloads(proxySession, requestedRange)
            }
            // Up to 800 ms is spent here on the request thread. If the range is still not fully
            // cached, the request is forwarded upstream while the downloads keep filling the
            // cache.
            if (waitForCacheHit(proxySession, requestedRange)) {
                buildCachedRangeResponse(proxySession, requestedRange)?.let { cachedResponse ->
                    FileLogger.i(
                        TAG,
                        "Serving cached range after short wait, session=${proxySession.sessionId}, range=${requestedRange.toHeaderValue()}"
                    )
                    return cachedResponse
                }
            }
        }

        // A parsed range is sent in its normalised form; otherwise the client's raw header is
        // passed on. If-Range is copied, so by HTTP rules upstream answers 200 with the full body
        // when its validator no longer matches. Any exception, including a failed retry, becomes a
        // 502 carrying the exception message.
        val upstreamResult = try {
            executeUpstreamRequest(
                proxySession = proxySession,
                requestLabel = "proxyUpstream(method=${requestSession.method}, range=${requestedRange?.toHeaderValue() ?: rawRangeHeader ?: "none"})"
            ) { request ->
                if (requestedRange != null) {
                    request.header("Range", requestedRange.toHeaderValue())
                } else if (rawRangeHeader != null) {
                    request.header("Range", rawRangeHeader)
                }

                requestSession.headers["if-range"]?.takeIf { it.isNotBlank() }?.let { ifRange ->
                    request.header("If-Range", ifRange)
                }

                request.get()
            }
        } catch (e: Exception) {
            FileLogger.e(
                TAG,
                "Failed to proxy upstream request, session=${proxySession.sessionId}, originalUrl=${proxySession.originalUrl}",
                e
            )
            return NanoHTTPD.newFixedLengthResponse(
                toNanoStatus(502, "Bad Gateway"),
                MIME_PLAIN,
                "代理请求失败: ${e.message ?: "unknown"}"
            )
        }
        return buildProxyResponseFromUpstream(proxySession, upstreamResult)
    }

    // Serves a full-body GET as 200 from the block cache. It returns null when the session cannot
    // stream from cache or has no known length, and the caller then picks the unsupported path or
    // a direct forward.
    private fun buildSequentialProxyResponse(proxySession: ProxySession): Response? {
        if (!prepareSequentialStreaming(proxySession)) {
            FileLogger.i(
                TAG,
                "Sequential cache unavailable, fallback to direct proxy, session=${proxySession.sessionId}, " +
                    "contentLength=${proxySession.contentLength}, rangeStatus=${proxySession.rangeSupportStatus}, " +
                    "acceptsRange=${proxySession.acceptsRange}, negotiated=${proxySession.isRangeNegotiated}"
            )
            return null
        }

        val totalLength = proxySession.contentLength
        if (totalLength <= 0L) {
            return null
        }

        // Before the response is returned, the active block is set to 0 and the first 8 blocks are
        // queued, so downloads are already running when NanoHTTPD starts pulling bytes.
        proxySession.updateActiveBlock(0L)
        triggerSequentialPrefetch(proxySession, startOffset = 0L)

        // NanoHTTPD pulls the body from SequentialCacheInputStream while sending, so each block is
        // awaited at send time, not here. With manageActiveBlock = true, reads move the session's
        // active block along with the position.
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            proxySession.contentType ?: proxySession.mimeType ?: MIME_BINARY,
            SequentialCacheInputStream(
                proxySession = proxySession,
                rangeStart = 0L,
                rangeEndInclusive = totalLength - 1,
                manageActiveBlock = true
            ),
            totalLength
        ).apply {
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Length", totalLength.toString())
        }
    }

    // Serves "bytes=N-" as 206 from the block cache, or returns null so the caller uses the
    // controlled fallback.
    private fun buildOpenEndedRangeResponse(
        proxySession: ProxySession,
        rawRangeHeader: String
    ): Response? {
        if (!prepareSequentialStreaming(proxySession)) {
            FileLogger.i(
                TAG,
                "Open-ended range cache unavailable, switching to controlled fallback, session=${proxySession.sessionId}, " +
                    "rawRange=$rawRangeHeader, contentLength=${proxySession.contentLength}, " +
                    "rangeStatus=${proxySession.rangeSupportStatus}, acceptsRange=${proxySession.acceptsRange}, " +
                    "negotiated=${proxySession.isRangeNegotiated}"
            )
            return null
        }

        val totalLength = proxySession.contentLength
        if (totalLength <= 0L) {
            return null
        }

        // The range is parsed again because prepareSequentialStreaming may have just learned the
        // length. For example, a length of 10,000 and "bytes=4000-" give 4000-9999 with
        // Content-Length 6000.
        val requestedRange = HttpRange.parse(rawRangeHeader, totalLength)
        if (requestedRange == null) {
            FileLogger.w(
                TAG,
                "Open-ended range could not be resolved after sequential preparation, session=${proxySession.sessionId}, " +
                    "rawRange=$rawRangeHeader, contentLength=$totalLength"
            )
            return null
        }

        triggerSequentialPrefetch(
            proxySession,
            startOffset = requestedRange.start,
            maxBlockCount = OPEN_ENDED_RANGE_PREFETCH_BLOCK_COUNT
        )

        // Here manageActiveBlock is false, so this stream queues prefetches but leaves the
        // session's active block alone.
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.PARTIAL_CONTENT,
            proxySession.contentType ?: proxySession.mimeType ?: MIME_BINARY,
            SequentialCacheInputStream(
                proxySession = proxySession,
                rangeStart = requestedRange.start,
                rangeEndInclusive = requestedRange.endInclusive,
                manageActiveBlock = false,
                prefetchBlockCount = OPEN_ENDED_RANGE_PREFETCH_BLOCK_COUNT
            ),
            requestedRange.contentLength()
        ).apply {
            addHeader("Content-Range", buildContentRangeHeader(requestedRange, totalLength))
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Length", requestedRange.contentLength().toString())
        }
    }

    // For sessions marked unsupported, forwards a full GET with no Range header and relays the
    // upstream response unchanged, status included. An exception becomes a 502.
    private fun buildUnsupportedSequentialProxyResponse(
        proxySession: ProxySession
    ): Response {
        val upstreamResult = try {
            executeUpstreamRequest(
                proxySession = proxySession,
                requestLabel = "unsupportedSequentialFallback"
            ) { request ->
                request.get()
            }
        } catch (e: Exception) {
            FileLogger.e(
                TAG,
                "Failed to build unsupported sequential fallback, session=${proxySession.sessionId}, originalUrl=${proxySession.originalUrl}",
                e
            )
            return NanoHTTPD.newFixedLengthResponse(
                toNanoStatus(502, "Bad Gateway"),
                MIME_PLAIN,
                "代理请求失败: ${e.message ?: "unknown"}"
            )
        }

        FileLogger.i(
            TAG,
            "Serving explicit unsupported sequential fallback, session=${proxySession.sessionId}, " +
                "contentLength=${proxySession.contentLength}, rangeStatus=${proxySession.rangeSupportStatus}"
        )
        return buildProxyResponseFromUpstream(proxySession, upstreamResult)
    }

    // Serves a range from an upstream that does not honour ranges. It fetches the whole body with
    // a plain GET, discards bytes before the range start, stops after the range end, and answers
    // 206 with its own Content-Range. For example, "bytes=1000-1999" on a 5000-byte file skips
    // 1000 bytes, sends 1000 and reports "bytes 1000-1999/5000".
    private fun buildControlledRangeFallbackResponse(
        proxySession: ProxySession,
        requestedRange: HttpRange?,
        rawRangeHeader: String,
        fallbackReason: String
    ): Response {
        val upstreamResult = try {
            executeUpstreamRequest(
                proxySession = proxySession,
                requestLabel = "controlledRangeFallback(range=$rawRangeHeader, reason=$fallbackReason)"
            ) { request ->
                request.get()
            }
        } catch (e: Exception) {
            FileLogger.e(
                TAG,
                "Failed to build controlled range fallback, session=${proxySession.sessionId}, rawRange=$rawRangeHeader, " +
                    "reason=$fallbackReason, originalUrl=${proxySession.originalUrl}",
                e
            )
            return NanoHTTPD.newFixedLengthResponse(
                toNanoStatus(502, "Bad Gateway"),
                MIME_PLAIN,
                "代理请求失败: ${e.message ?: "unknown"}"
            )
        }

        // Metadata is taken from this full response, so a 200 with a Content-Length can supply a
        // length the session did not have yet.
        val upstreamResponse = upstreamResult.response
        val upstreamBody = upstreamResponse.body
        val upstreamContentLength = extractContentLength(upstreamResponse, upstreamBody)
        val totalContentLength = extractTotalContentLength(upstreamResponse, upstreamContentLength)
        val contentType = upstreamBody.contentType()?.toString()
            ?: upstreamResponse.header("Content-Type")
            ?: proxySession.mimeType
            ?: MIME_BINARY

        updateSessionMetadata(
            proxySession = proxySession,
            upstreamResponse = upstreamResponse,
            totalContentLength = totalContentLength,
            mimeType = contentType
        )

        // A non-2xx upstream answer, such as a 403 or 404, is relayed unchanged instead of being
        // turned into a 206.
        if (!upstreamResponse.isSuccessful) {
            FileLogger.w(
                TAG,
                "Controlled range fallback upstream request was not successful, session=${proxySession.sessionId}, " +
                    "rawRange=$rawRangeHeader, reason=$fallbackReason, code=${upstreamResponse.code}"
            )
            return buildProxyResponseFromUpstream(proxySession, upstreamResult)
        }

        // The session's length is used once it is known. Otherwise the total from this response is
        // used, and that may be -1.
        val effectiveTotalLength = proxySession.contentLength.takeIf { it > 0L } ?: totalContentLength
        // When proxyUpstream could not parse the range for lack of a length, it is parsed now with
        // whatever this response revealed; a null total is passed if the length is still unknown.
        // If parsing still fails, the upstream response is closed before the 416 is returned.
        val resolvedRange = requestedRange
            ?: HttpRange.parse(rawRangeHeader, effectiveTotalLength.takeIf { it > 0L })
            ?: run {
                upstreamResponse.close()
                FileLogger.w(
                    TAG,
                    "Controlled range fallback could not resolve range, session=${proxySession.sessionId}, " +
                        "rawRange=$rawRangeHeader, reason=$fallbackReason, contentLength=$effectiveTotalLength, " +
                        "rangeStatus=${proxySession.rangeSupportStatus}"
                )
                return newRangeNotSatisfiableResponse(effectiveTotalLength)
            }

        // The inner ResponseBodyInputStream gets a null session because ControlledRangeInputStream
        // acquires and releases the active-stream slot itself. Passing the session to both would
        // count one stream twice.
        val upstreamStream = ControlledRangeInputStream(
            proxySession = proxySession,
            rawRangeHeader = rawRangeHeader,
            inputStream = ResponseBodyInputStream(upstreamBody.byteStream(), upstreamResponse, null),
            bytesToSkip = resolvedRange.start,
            maxBytesToRead = resolvedRange.contentLength()
        )
        val response = NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.PARTIAL_CONTENT,
            contentType,
            upstreamStream,
            resolvedRange.contentLength()
        ).apply {
            // Upstream Accept-Ranges and Content-Range describe the full 200 body, so they are
            // dropped and replaced with headers that describe the local slice.
            copyResponseHeaders(
                upstreamResponse = upstreamResponse,
                response = this,
                includeContentLength = false,
                extraExcludedHeaders = setOf("Accept-Ranges", "Content-Range")
            )
            addHeader("Content-Range", buildContentRangeHeader(resolvedRange, effectiveTotalLength))
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Length", resolvedRange.contentLength().toString())
        }
        FileLogger.i(
            TAG,
            "Serving controlled local range fallback, session=${proxySession.sessionId}, rawRange=$rawRangeHeader, " +
                "resolvedRange=${resolvedRange.toHeaderValue()}, contentLength=$effectiveTotalLength, " +
                "reason=$fallbackReason, rangeStatus=${proxySession.rangeSupportStatus}"
        )
        return response
    }

    // Relays an upstream response to the client. Metadata is recorded first and a 416 is rewritten
    // locally. Any other status streams its body with the upstream status and the remaining
    // headers, error pages included.
    private fun buildProxyResponseFromUpstream(
        proxySession: ProxySession,
        resolvedRequestResult: WebDavRedirectHelper.ResolvedRequestResult
    ): Response {
        val upstreamResponse = resolvedRequestResult.response
        val upstreamBody = upstreamResponse.body
        val upstreamContentLength = extractContentLength(upstreamResponse, upstreamBody)
        val totalContentLength = extractTotalContentLength(upstreamResponse, upstreamContentLength)
        val contentType = upstreamBody.contentType()?.toString()
            ?: upstreamResponse.header("Content-Type")
            ?: proxySession.mimeType
            ?: MIME_BINARY

        updateSessionMetadata(
            proxySession = proxySession,
            upstreamResponse = upstreamResponse,
            totalContentLength = totalContentLength,
            mimeType = contentType
        )

        val nanoStatus = toNanoStatus(upstreamResponse.code, upstreamResponse.message)
        // An upstream 416 is replaced with a local one that carries the session's length, and the
        // upstream body is discarded.
        if (upstreamResponse.code == 416) {
            upstreamResponse.close()
            return newRangeNotSatisfiableResponse(proxySession.contentLength)
        }

        // Passing the session makes the relayed body count as an active stream until it is closed.
        val responseBodyStream = ResponseBodyInputStream(
            inputStream = upstreamBody.byteStream(),
            upstreamResponse = upstreamResponse,
            proxySession = proxySession
        )
        // A known length gives a fixed-length response. An unknown one (-1) uses chunked transfer
        // encoding instead.
        val response = if (upstreamContentLength >= 0L) {
            NanoHTTPD.newFixedLengthResponse(
                nanoStatus,
                contentType,
                responseBodyStream,
                upstreamContentLength
            )
        } else {
            NanoHTTPD.newChunkedResponse(
                nanoStatus,
                contentType,
                responseBodyStream
            )
        }
        copyResponseHeaders(upstreamResponse, response, includeContentLength = false)
        return response
    }

    // Returns true when the session can serve from the cache, trying one range probe first if
    // range support is still undecided. A session already marked unsupported returns false without
    // any network call.
    private fun prepareSequentialStreaming(proxySession: ProxySession): Boolean {
        if (proxySession.canServeCacheBackedStreaming()) {
            return true
        }
        if (proxySession.isRangeUnsupported()) {
            FileLogger.i(
                TAG,
                "Sequential streaming skipped because range support is confirmed unsupported, " +
                    "session=${proxySession.sessionId}, contentLength=${proxySession.contentLength}, " +
                    "rangeStatus=${proxySession.rangeSupportStatus}"
            )
            return false
        }

        if (!proxySession.isRangeUnsupported()) {
            // The probe swallows its own errors, so the recheck below alone decides the result.
            probeRangeSupportWithZeroByteGet(proxySession)
        }

        return proxySession.canServeCacheBackedStreaming().also { canStream ->
            if (!canStream) {
                FileLogger.i(
                    TAG,
                    "Sequential range probe remained inconclusive, session=${proxySession.sessionId}, " +
                        "contentLength=${proxySession.contentLength}, rangeStatus=${proxySession.rangeSupportStatus}, " +
                        "acceptsRange=${proxySession.acceptsRange}, negotiated=${proxySession.isRangeNegotiated}"
                )
            }
        }
    }

    // Requests the range 0-0, which is the first byte only, and lets updateSessionMetadata
    // classify the answer. A 206, or an Accept-Ranges header containing "bytes", marks ranges
    // supported. Any other 2xx marks them unsupported. Other answers leave the status unchanged.
    // Network errors are logged and not rethrown.
    private fun probeRangeSupportWithZeroByteGet(proxySession: ProxySession) {
        val probeRange = HttpRange(0L, 0L)
        try {
            executeUpstreamRequest(
                proxySession = proxySession,
                requestLabel = "probeRangeSupport(range=${probeRange.toHeaderValue()})"
            ) { request ->
                request
                    .header("Range", probeRange.toHeaderValue())
                    .get()
            }.response.use { response ->
                val body = response.body
                val contentLength = extractContentLength(response, body)
                val totalContentLength = extractTotalContentLength(response, contentLength)
                val mimeType = body.contentType()?.toString()
                    ?: response.header("Content-Type")
                    ?: proxySession.mimeType
                    ?: MIME_BINARY

                // For a 206, the length comes from the Content-Range total. For example, "bytes
                // 0-0/73400320" sets 73,400,320 even though the body is 1 byte. The flag set to
                // true is what lets a plain 2xx mark the session unsupported.
                updateSessionMetadata(
                    proxySession = proxySession,
                    upstreamResponse = response,
                    totalContentLength = totalContentLength,
                    mimeType = mimeType,
                    metadataUpdateSource = MetadataUpdateSource.RANGE_ZERO_BYTE_PROBE,
                    allowUnsupportedInferenceAfterResolvedFallback = true
                )
                if (!proxySession.canServeCacheBackedStreaming() && !proxySession.isRangeUnsupported()) {
                    FileLogger.i(
                        TAG,
                        "Zero-byte range probe remained inconclusive, session=${proxySession.sessionId}, " +
                            "code=${response.code}, contentLength=${proxySession.contentLength}, " +
                            "rangeStatus=${proxySession.rangeSupportStatus}"
                    )
                }
            }
        } catch (e: Exception) {
            FileLogger.e(
                TAG,
                "Zero-byte range probe failed, session=${proxySession.sessionId}, originalUrl=${proxySession.originalUrl}",
                e
            )
        }
    }

    // Queues downloads for the MISSING blocks from the one that holds startOffset, up to
    // maxBlockCount blocks ahead, stopping at the file's last block. The first block gets
    // immediate priority, the next three high, and the rest normal. For example, starting in block
    // 10 with a count of 8 and a last block of 13 covers blocks 10..13, with 10 immediate and
    // 11..13 high. Blocks in any other state are skipped.
    private fun triggerSequentialPrefetch(
        proxySession: ProxySession,
        startOffset: Long,
        maxBlockCount: Int = SEQUENTIAL_PREFETCH_BLOCK_COUNT
    ) {
        // An unknown length or a non-positive count queues nothing.
        if (proxySession.contentLength <= 0L || maxBlockCount <= 0) {
            return
        }

        val startBlockIndex = proxySession.rangeCache.getBlockIndex(startOffset)
        val lastPrefetchBlockIndex = minOf(
            startBlockIndex + maxBlockCount - 1,
            proxySession.rangeCache.getBlockIndex(proxySession.contentLength - 1L)
        )
        val enqueuedBlockIndices = mutableListOf<Int>()

        for (blockIndex in startBlockIndex..lastPrefetchBlockIndex) {
            if (proxySession.rangeCache.getBlockStatus(blockIndex) == RangeCache.BlockStatus.MISSING) {
                val blockRange = buildBlockRange(proxySession, blockIndex)
                if (blockRange != null) {
                    val priority = when (blockIndex - startBlockIndex) {
                        0 -> DownloadTask.PRIORITY_IMMEDIATE
                        in 1..3 -> DownloadTask.PRIORITY_HIGH
                        else -> DownloadTask.PRIORITY_NORMAL
                    }
                    val taskId = sessionManager.requestDownload(
                        sessionId = proxySession.sessionId,
                        range = blockRange,
                        priority = priority
                    )
                    if (taskId != null) {
                        enqueuedBlockIndices.add(blockIndex)
                    }
                }
            }
        }
    }

    // Maps a block index to its byte range, cutting the last block at the file end. It returns
    // null for an unknown length, a negative index or a block past the end. For example, a block
    // size of 1,048,576 and a length of 2,500,000 give block 2 = 2,097,152-2,499,999 and null for
    // block 3.
    private fun buildBlockRange(proxySession: ProxySession, blockIndex: Int): HttpRange? {
        if (proxySession.contentLength <= 0L || blockIndex < 0) {
            return null
        }
        // The index is widened to Long before multiplying, so the offset cannot overflow Int on
        // large files.
        val blockStartOffset = blockIndex.toLong() * proxySession.blockSizeBytes
        if (blockStartOffset >= proxySession.contentLength) {
            return null
        }
        val blockEndOffset = minOf(
            blockStartOffset + proxySession.blockSizeBytes - 1,
            proxySession.contentLength - 1
        )
        return HttpRange(blockStartOffset, blockEndOffset)
    }

    // Starts a request from the session's current upstream URL and headers, dropping any pair
    // whose name or value is blank. header() replaces earlier values of the same name, and
    // configureRequest can override any of them afterwards.
    private fun newUpstreamRequestBuilder(upstreamRequestState: UpstreamRequestState): Request.Builder {
        val builder = Request.Builder().url(upstreamRequestState.url)
        upstreamRequestState.headers.forEach { (headerName, headerValue) ->
            if (headerName.isNotBlank() && headerValue.isNotBlank()) {
                builder.header(headerName, headerValue)
            }
        }
        return builder
    }

    // Runs one upstream request for the session. For the CLOUD189 source type, it refreshes the
    // download URL snapshot before sending if the final URL is expiring soon. After any exception
    // it refreshes once and retries; a null refresh result rethrows the first exception. Other
    // types get one attempt. configureRequest can run up to three times, so it should only
    // configure the builder.
    private fun executeUpstreamRequest(
        proxySession: ProxySession,
        requestLabel: String,
        configureRequest: (Request.Builder) -> Request.Builder
    ): WebDavRedirectHelper.ResolvedRequestResult {
        val initialRequest = buildUpstreamRequest(proxySession, configureRequest)
        val shouldHandleCloud189 = shouldHandleCloud189Refresh(proxySession)
        if (shouldHandleCloud189 && proxySession.isCloud189FinalUrlExpiringSoon()) {
            sessionManager.refreshCloud189DownloadUrlSnapshot(
                sessionId = proxySession.sessionId,
                reason = "pre_request:$requestLabel"
            )
        }

        // CLOUD189 sessions rebuild the request here so that it reflects any state the refresh
        // above changed.
        val preparedRequest = if (shouldHandleCloud189) {
            buildUpstreamRequest(proxySession, configureRequest)
        } else {
            initialRequest
        }

        return try {
            executeResolvedUpstreamRequest(
                proxySession = proxySession,
                request = preparedRequest
            )
        } catch (firstException: Exception) {
            if (!shouldHandleCloud189) {
                throw firstException
            }

            sessionManager.refreshCloud189DownloadUrlSnapshot(
                sessionId = proxySession.sessionId,
                reason = "retry_after_exception:$requestLabel"
            ) ?: throw firstException

            FileLogger.i(
                TAG,
                "Retrying upstream request after Cloud189 refresh, session=${proxySession.sessionId}, " +
                    "request=$requestLabel"
            )
            // The retry is rebuilt from getCurrentUpstreamRequestState, so it picks up the
            // refreshed URL.
            val retryRequest = buildUpstreamRequest(proxySession, configureRequest)
            try {
                executeResolvedUpstreamRequest(
                    proxySession = proxySession,
                    request = retryRequest
                )
            } catch (retryException: Exception) {
                // The first failure is attached as suppressed, so both causes reach the caller's
                // error log.
                retryException.addSuppressed(firstException)
                throw retryException
            }
        }
    }

    private fun buildUpstreamRequest(
        proxySession: ProxySession,
        configureRequest: (Request.Builder) -> Request.Builder
    ): Request {
        return configureRequest(newUpstreamRequestBuilder(proxySession.getCurrentUpstreamRequestState()))
            .build()
    }

    private fun shouldHandleCloud189Refresh(proxySession: ProxySession): Boolean {
        return proxySession.sourceType == ProxySourceType.CLOUD189
    }

    // Every upstream call goes through WebDavRedirectHelper with the session's source type. The
    // sent request and its resolved result are recorded on the session before returning; an
    // exception skips the recording.
    private fun executeResolvedUpstreamRequest(
        proxySession: ProxySession,
        request: Request
    ): WebDavRedirectHelper.ResolvedRequestResult {
        return WebDavRedirectHelper.executeWithResolvedRequest(
            client = okHttpClient,
            request = request,
            sourceType = proxySession.sourceType,
            logTag = TAG
        ).also { proxySession.recordResolvedRequest(request, it) }
    }

    // A short request ending in the last block shortly after session creation is treated as a probe, not a seek.
    private fun isStartupTailProbe(
        proxySession: ProxySession,
        requestedRange: HttpRange
    ): Boolean {
        // Example: a 1,000,000-byte request that ends in the file's last block 5 s after creation
        // is a probe. The same request 20 s after creation is not, nor is one longer than
        // 4,194,304 bytes, nor any request while the length is unknown.
        if (proxySession.contentLength <= 0L) return false
        if (System.currentTimeMillis() - proxySession.createdAtMs > STARTUP_TAIL_PROBE_WINDOW_MS) {
            return false
        }
        if (requestedRange.contentLength() > TAIL_PROBE_MAX_LENGTH_BYTES) return false

        val fileLastBlock = proxySession.rangeCache.getBlockIndex(proxySession.contentLength - 1L)
        val requestedEndBlock = proxySession.rangeCache.getBlockIndex(requestedRange.endInclusive)
        return requestedEndBlock == fileLastBlock
    }

    // Recognises a single "bytes=N-" spec after removing spaces. "bytes=500-" and "Bytes = 500 -"
    // are open-ended. "bytes=500-999", the suffix form "bytes=-500" and the multi-range
    // "bytes=0-1,5-" are not. The start text is not checked to be numeric; HttpRange.parse decides
    // that later.
    private fun isOpenEndedRangeRequest(rawRangeHeader: String?): Boolean {
        val normalized = rawRangeHeader?.replace(" ", "") ?: return false
        if (!normalized.startsWith("bytes=", ignoreCase = true) || normalized.contains(',')) {
            return false
        }

        val rangeSpec = normalized.substringAfter('=', "")
        val parts = rangeSpec.split('-', limit = 2)
        if (parts.size != 2) {
            return false
        }

        val startText = parts[0]
        val endText = parts[1]
        return startText.isNotBlank() && endText.isBlank()
    }

    // Returns a 206 built from cached bytes when every byte of the range is cached, and null
    // otherwise. The whole range is read into one byte array, so memory use equals the range
    // length. Content-Range is added only when the total length is known.
    private fun buildCachedRangeResponse(
        proxySession: ProxySession,
        requestedRange: HttpRange
    ): Response? {
        if (!proxySession.rangeCache.isRangeCached(requestedRange.start, requestedRange.endInclusive)) {
            return null
        }

        // A null from readRange is treated as a miss, and the caller goes on to queue downloads or
        // forward upstream.
        val rangeBytes = proxySession.rangeCache.readRange(requestedRange) ?: return null
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.PARTIAL_CONTENT,
            proxySession.contentType ?: proxySession.mimeType ?: MIME_BINARY,
            ByteArrayInputStream(rangeBytes),
            rangeBytes.size.toLong()
        ).apply {
            if (proxySession.contentLength > 0L) {
                addHeader("Content-Range", requestedRange.toContentRangeHeader(proxySession.contentLength))
            }
            addHeader("Accept-Ranges", "bytes")
        }
    }

    // Queues downloads for the uncached parts of a range. A normal request queues every missing
    // part of the whole range at high priority. A seek narrows the range with
    // buildSeekImmediateRange and gives its first missing part immediate priority. A seek also
    // queues the missing ranges of the session's active window at high priority.
    private fun triggerBackgroundDownloads(
        proxySession: ProxySession,
        requestedRange: HttpRange,
        isSeek: Boolean = false
    ) {
        // Without a known length, the seek range cannot be clipped to the file, so the full
        // requested range is used.
        val prefetchRange = if (isSeek && proxySession.contentLength > 0L) {
            buildSeekImmediateRange(proxySession, requestedRange)
        } else {
            requestedRange
        }
        val missingRanges = proxySession.rangeCache.getMissingRanges(prefetchRange)
        val missingActiveWindowRanges = if (isSeek) {
            proxySession.getMissingRangesInActiveWindow()
        } else {
            emptyList()
        }

        if (missingRanges.isEmpty() && missingActiveWindowRanges.isEmpty()) {
            return
        }

        missingRanges.forEachIndexed { index, missingRange ->
            val priority = if (isSeek && index == 0) DownloadTask.PRIORITY_IMMEDIATE else DownloadTask.PRIORITY_HIGH
            sessionManager.requestDownload(
                sessionId = proxySession.sessionId,
                range = missingRange,
                priority = priority
            )
        }
        missingActiveWindowRanges.forEach { activeRange ->
            sessionManager.requestDownload(
                sessionId = proxySession.sessionId,
                range = activeRange,
                priority = DownloadTask.PRIORITY_HIGH
            )
        }
    }

    // Clips a seek range so it ends at whichever comes first: the end of the fourth block counted
    // from the block holding the start, the requested end, or the file end. For example, with a
    // block size of 1,048,576 and a start of 5,500,000 in block 5, the exclusive end is 9,437,184,
    // so the range ends at 9,437,183 unless the request or the file ends earlier.
    private fun buildSeekImmediateRange(
        proxySession: ProxySession,
        requestedRange: HttpRange
    ): HttpRange {
        val blockSize = proxySession.blockSizeBytes
        val firstBlockIndex = proxySession.rangeCache.getBlockIndex(requestedRange.start)
        val prefetchedEndExclusive = (firstBlockIndex + SEEK_IMMEDIATE_BLOCK_COUNT.toLong()) * blockSize
        val prefetchEnd = minOf(
            prefetchedEndExclusive - 1,
            requestedRange.endInclusive,
            proxySession.contentLength - 1
        )
        return HttpRange(requestedRange.start, prefetchEnd)
    }

    // Polls isRangeCached every intervalMs until the deadline, blocking the calling thread. An
    // interrupt restores the thread's interrupt flag and returns false at once. At timeout one
    // last check is made, so a range completed during the final sleep still counts.
    private fun waitForCacheHit(
        proxySession: ProxySession,
        requestedRange: HttpRange,
        timeoutMs: Long = CACHE_WAIT_TIMEOUT_MS,
        intervalMs: Long = CACHE_WAIT_INTERVAL_MS
    ): Boolean {
        val deadlineMs = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadlineMs) {
            if (proxySession.rangeCache.isRangeCached(requestedRange.start, requestedRange.endInclusive)) {
                return true
            }
            try {
                Thread.sleep(intervalMs)
            } catch (e: InterruptedException) {
                FileLogger.e(
                    TAG,
                    "Cache wait interrupted, session=${proxySession.sessionId}, " +
                        "range=${requestedRange.toHeaderValue()}, timeoutMs=$timeoutMs, intervalMs=$intervalMs",
                    e
                )
                Thread.currentThread().interrupt()
                return false
            }
        }
        FileLogger.i(
            TAG,
            "Cache wait timed out, session=${proxySession.sessionId}, range=${requestedRange.toHeaderValue()}, " +
                "timeoutMs=$timeoutMs"
        )
        return proxySession.rangeCache.isRangeCached(requestedRange.start, requestedRange.endInclusive)
    }

    // Copies upstream headers onto the local response, keeping repeated values. Names are compared
    // in lower case. Content-Length, Content-Type, Connection and Transfer-Encoding are always
    // dropped, since NanoHTTPD writes the type from its mime argument and handles its own framing;
    // extraExcludedHeaders drops more. Both calls here pass includeContentLength = false.
    private fun copyResponseHeaders(
        upstreamResponse: okhttp3.Response,
        response: Response,
        includeContentLength: Boolean,
        extraExcludedHeaders: Set<String> = emptySet()
    ) {
        val excludedHeaders = setOf("content-length", "content-type", "connection", "transfer-encoding") +
            extraExcludedHeaders.map { it.lowercase() }
        upstreamResponse.headers.names().forEach { headerName ->
            val normalizedName = headerName.lowercase()
            if (normalizedName in excludedHeaders) {
                return@forEach
            }
            upstreamResponse.headers.values(headerName).forEach { value ->
                response.addHeader(headerName, value)
            }
        }

        if (includeContentLength) {
            upstreamResponse.header("Content-Length")?.let { response.addHeader("Content-Length", it) }
        }
    }

    private fun buildContentRangeHeader(requestedRange: HttpRange, totalLength: Long): String {
        return if (totalLength > 0L) {
            requestedRange.toContentRangeHeader(totalLength)
        } else {
            "bytes ${requestedRange.start}-${requestedRange.endInclusive}/*"
        }
    }

    // Returns the length of this response's body: a non-negative Content-Length header first, then
    // OkHttp's body length, else -1. For a 206, this is the slice length, not the file size.
    private fun extractContentLength(
        upstreamResponse: okhttp3.Response,
        upstreamBody: ResponseBody
    ): Long {
        upstreamResponse.header("Content-Length")
            ?.toLongOrNull()
            ?.takeIf { it >= 0L }
            ?.let { return it }

        val bodyLength = upstreamBody.contentLength()
        return if (bodyLength >= 0L) bodyLength else -1L
    }

    // Reads the total after '/'. For example, "bytes 0-0/12345" gives 12345. A "*", a missing
    // slash, or a non-numeric or negative value gives -1.
    private fun parseContentRangeTotalLength(contentRange: String): Long {
        val totalPart = contentRange.substringAfter('/', "").trim()
        if (totalPart.isEmpty()) return -1L
        if (totalPart == "*") return -1L
        return totalPart.toLongOrNull()?.takeIf { it >= 0L } ?: -1L
    }

    // For a 206 the body is a slice, so the file size comes only from Content-Range, and it is -1
    // when that header is absent. Any other status uses the body length passed in.
    private fun extractTotalContentLength(
        upstreamResponse: okhttp3.Response,
        fallbackContentLength: Long
    ): Long {
        val contentRange = upstreamResponse.header("Content-Range")
        if (upstreamResponse.code == 206) {
            return if (!contentRange.isNullOrBlank()) {
                parseContentRangeTotalLength(contentRange)
            } else {
                -1L
            }
        }
        return fallbackContentLength
    }

    // Records what an upstream response reveals. Only 2xx responses set contentLength (when it is
    // >= 0) and contentType, so an error page never overwrites them. The first matching case
    // decides range support: a 206 confirms it as negotiated, an Accept-Ranges header containing
    // "bytes" confirms it as advertised, and a 2xx answer to the range probe that is neither marks
    // it unsupported when allowed.
    private fun updateSessionMetadata(
        proxySession: ProxySession,
        upstreamResponse: okhttp3.Response,
        totalContentLength: Long,
        mimeType: String,
        metadataUpdateSource: MetadataUpdateSource = MetadataUpdateSource.REGULAR,
        allowUnsupportedInferenceAfterResolvedFallback: Boolean = false
    ) {
        if (upstreamResponse.isSuccessful) {
            if (totalContentLength >= 0L) {
                proxySession.contentLength = totalContentLength
            }
            proxySession.contentType = mimeType
        }

        // "Accept-Ranges: none" does not contain "bytes", so it counts as not advertised.
        val acceptsBytesRanges = upstreamResponse.header("Accept-Ranges")
            ?.contains("bytes", ignoreCase = true) == true
        when {
            upstreamResponse.code == 206 -> proxySession.confirmRangeSupported(
                negotiated = true,
                acceptRangesAdvertised = acceptsBytesRanges,
                reason = "responseCode=${upstreamResponse.code}, source=$metadataUpdateSource"
            )
            acceptsBytesRanges -> proxySession.confirmRangeSupported(
                acceptRangesAdvertised = true,
                reason = "accept-ranges-bytes, source=$metadataUpdateSource"
            )
            // Only the range probe can mark a session unsupported; a REGULAR 200 leaves the status
            // as it was.
            metadataUpdateSource == MetadataUpdateSource.RANGE_ZERO_BYTE_PROBE &&
                upstreamResponse.isSuccessful &&
                allowUnsupportedInferenceAfterResolvedFallback -> proxySession.confirmRangeUnsupported(
                reason = "zero-byte range probe code=${upstreamResponse.code} without Accept-Ranges or 206"
            )
            metadataUpdateSource == MetadataUpdateSource.RANGE_ZERO_BYTE_PROBE &&
                upstreamResponse.isSuccessful -> {
                FileLogger.i(
                    TAG,
                    "Skipped unsupported inference after resolved fallback during zero-byte probe, " +
                        "session=${proxySession.sessionId}, code=${upstreamResponse.code}"
                )
            }
        }
    }

    private fun newNotFoundResponse(message: String): Response {
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.NOT_FOUND,
            MIME_PLAIN,
            message
        )
    }

    private fun newMethodNotAllowedResponse(): Response {
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED,
            MIME_PLAIN,
            "Method Not Allowed"
        )
    }

    private fun newRangeNotSatisfiableResponse(totalLength: Long): Response {
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
            MIME_PLAIN,
            "Range Not Satisfiable"
        ).apply {
            val headerLength = if (totalLength >= 0L) totalLength.toString() else "*"
            addHeader("Content-Range", "bytes */$headerLength")
            addHeader("Accept-Ranges", "bytes")
        }
    }

    // Unlisted codes keep their number and message, for example "307 Temporary Redirect" or
    // "429 Too Many Requests".
    private fun toNanoStatus(code: Int, message: String?): NanoHTTPD.Response.IStatus {
        return when (code) {
            200 -> NanoHTTPD.Response.Status.OK
            206 -> NanoHTTPD.Response.Status.PARTIAL_CONTENT
            301 -> NanoHTTPD.Response.Status.REDIRECT
            304 -> NanoHTTPD.Response.Status.NOT_MODIFIED
            400 -> NanoHTTPD.Response.Status.BAD_REQUEST
            401 -> NanoHTTPD.Response.Status.UNAUTHORIZED
            403 -> NanoHTTPD.Response.Status.FORBIDDEN
            404 -> NanoHTTPD.Response.Status.NOT_FOUND
            405 -> NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED
            416 -> NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE
            500 -> NanoHTTPD.Response.Status.INTERNAL_ERROR
            503 -> NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE
            else -> object : NanoHTTPD.Response.IStatus {
                override fun getRequestStatus(): Int = code
                // With a null message, the trim leaves just the number, as in "302".
                override fun getDescription(): String = "$code ${message.orEmpty()}".trim()
            }
        }
    }

    // Wraps an upstream body so that closing it also closes the OkHttp response. When a session is
    // given, closing also releases the active-stream slot taken at construction.
    private class ResponseBodyInputStream(
        inputStream: InputStream,
        private val upstreamResponse: okhttp3.Response,
        private val proxySession: ProxySession? = null
    ) : FilterInputStream(inputStream) {

        private var isClosed = false

        init {
            proxySession?.acquireActiveStream()
        }

        /**
         * The flag makes repeated close calls release the slot only once. The nested finally
         * blocks still close the upstream response and release the slot when an earlier close
         * throws.
         */
        override fun close() {
            if (isClosed) return
            isClosed = true
            try {
                super.close()
            } finally {
                try {
                    upstreamResponse.close()
                } finally {
                    proxySession?.releaseActiveStream()
                }
            }
        }
    }

    // Limits an upstream full-body stream to one range. Bytes before bytesToSkip are discarded on
    // the first read, and then at most maxBytesToRead bytes are returned before end of stream,
    // even if upstream has more. It holds its own active-stream slot until closed.
    private class ControlledRangeInputStream(
        private val proxySession: ProxySession,
        private val rawRangeHeader: String,
        inputStream: InputStream,
        private val bytesToSkip: Long,
        private val maxBytesToRead: Long
    ) : FilterInputStream(inputStream) {

        /**
         * Counts down from the range length; at 0 the range is complete and reads return -1.
         */
        private var remainingBytes = maxBytesToRead
        private var isClosed = false
        private var skipPrepared = false

        init {
            proxySession.acquireActiveStream()
        }

        @Synchronized
        override fun read(): Int {
            // The single-byte read goes through the array read so it obeys the same skip and
            // limit. FilterInputStream's default would read the underlying stream directly.
            val buffer = ByteArray(1)
            val bytesRead = read(buffer, 0, 1)
            return if (bytesRead == -1) -1 else buffer[0].toInt() and 0xFF
        }

        @Synchronized
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (isClosed) {
                throw IOException("Stream closed")
            }
            if (offset < 0 || length < 0 || offset + length > buffer.size) {
                throw IndexOutOfBoundsException(
                    "offset=$offset, length=$length, size=${buffer.size}"
                )
            }
            if (length == 0) {
                return 0
            }
            // Checked before skipping, so a zero-length range never reads upstream.
            if (remainingBytes <= 0L) {
                return -1
            }

            // The skip happens lazily on the first read, on the thread that sends the body, not
            // when the response is built.
            ensureSkipped()

            val bytesToReadNow = minOf(length.toLong(), remainingBytes).toInt()
            val bytesRead = `in`.read(buffer, offset, bytesToReadNow)
            // An early upstream end is an error rather than a short read, because the response has
            // already promised resolvedRange.contentLength() bytes.
            if (bytesRead < 0) {
                FileLogger.e(
                    TAG,
                    "Controlled range fallback hit EOF before requested length was satisfied, " +
                        "session=${proxySession.sessionId}, rawRange=$rawRangeHeader, " +
                        "remainingBytes=$remainingBytes"
                )
                throw IOException(
                    "Unexpected EOF for controlled range fallback, session=${proxySession.sessionId}"
                )
            }

            remainingBytes -= bytesRead.toLong()
            return bytesRead
        }

        @Synchronized
        override fun available(): Int {
            if (isClosed || remainingBytes <= 0L) {
                return 0
            }

            // Until the skip is done, upstream's count would include bytes that will be discarded,
            // so 0 is reported instead.
            if (!skipPrepared && bytesToSkip > 0L) {
                return 0
            }

            return minOf(super.available().toLong(), remainingBytes)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
        }

        /**
         * super.close() closes the wrapped ResponseBodyInputStream, which closes the upstream
         * response. This stream's slot is released in the finally block even if that throws.
         */
        @Synchronized
        override fun close() {
            if (isClosed) {
                return
            }
            isClosed = true
            try {
                super.close()
            } finally {
                proxySession.releaseActiveStream()
            }
        }

        // Reads and discards upstream bytes up to the start of the requested range.
        private fun ensureSkipped() {
            if (skipPrepared) {
                return
            }

            // Example: a bytesToSkip of 20,000 takes reads of at most 8,192, 8,192 and 3,616
            // bytes, or more reads if upstream returns fewer bytes each time.
            if (bytesToSkip > 0L) {
                val skipBuffer = ByteArray(CONTROLLED_RANGE_SKIP_BUFFER_SIZE)
                var remainingSkip = bytesToSkip
                while (remainingSkip > 0L) {
                    val bytesRead = `in`.read(
                        skipBuffer,
                        0,
                        minOf(skipBuffer.size.toLong(), remainingSkip).toInt()
                    )
                    if (bytesRead < 0) {
                        FileLogger.e(
                            TAG,
                            "Controlled range fallback hit EOF while skipping upstream bytes, " +
                                "session=${proxySession.sessionId}, rawRange=$rawRangeHeader, " +
                                "bytesToSkip=$bytesToSkip, remainingSkip=$remainingSkip"
                        )
                        throw IOException(
                            "Unexpected EOF while skipping upstream bytes, " +
                                "session=${proxySession.sessionId}"
                        )
                    }
                    // A zero-byte read does not reduce the count, and the loop tries again.
                    if (bytesRead == 0) {
                        continue
                    }
                    remainingSkip -= bytesRead.toLong()
                }
            }

            skipPrepared = true
        }
    }

    private enum class MetadataUpdateSource {
        REGULAR,
        RANGE_ZERO_BYTE_PROBE
    }

    // Streams a byte range of the session's resource out of the block cache, block by block. For
    // each block, a read may move the active block, queues prefetches from the current position,
    // waits up to 30 s for the block, then copies from it. As an inner class, it uses the server's
    // triggerSequentialPrefetch, waitForCacheHit and buildBlockRange.
    private inner class SequentialCacheInputStream(
        private val proxySession: ProxySession,
        private val rangeStart: Long,
        private val rangeEndInclusive: Long,
        private val manageActiveBlock: Boolean,
        private val prefetchBlockCount: Int = SEQUENTIAL_PREFETCH_BLOCK_COUNT
    ) : InputStream() {
        private var currentPosition = rangeStart
        /**
         * Captured once at construction and used only in log messages.
         */
        private val totalLength = proxySession.contentLength
        private var isClosed = false

        init {
            proxySession.acquireActiveStream()
        }

        @Synchronized
        override fun read(): Int {
            val singleByte = ByteArray(1)
            val bytesRead = read(singleByte, 0, 1)
            return if (bytesRead == -1) -1 else singleByte[0].toInt() and 0xFF
        }

        /**
         * One call may fill the buffer from several blocks, waiting up to 30 s on each. It returns
         * -1 only when the position is already past rangeEndInclusive. A timeout, a null block or
         * an offset mismatch throws IOException, which aborts the client's response.
         */
        @Synchronized
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (isClosed) {
                FileLogger.e(
                    TAG,
                    "Sequential read on closed stream, session=${proxySession.sessionId}, " +
                        "range=$rangeStart-$rangeEndInclusive, currentPosition=$currentPosition, " +
                        "totalLength=$totalLength, bufferOffset=$offset, requestedLength=$length"
                )
                throw IOException("Stream closed")
            }
            if (offset < 0 || length < 0 || offset + length > buffer.size) {
                throw IndexOutOfBoundsException("offset=$offset, length=$length, size=${buffer.size}")
            }
            if (length == 0) {
                return 0
            }
            if (currentPosition > rangeEndInclusive) {
                return -1
            }

            var totalBytesRead = 0
            while (totalBytesRead < length && currentPosition <= rangeEndInclusive) {
                // Only the full-body stream moves the active block; an open-ended range stream
                // leaves it as the request flow set it.
                if (manageActiveBlock) {
                    proxySession.updateActiveBlock(currentPosition)
                }
                // Called on every loop pass, so the prefetch window moves with the position; only
                // blocks still MISSING are enqueued.
                triggerSequentialPrefetch(
                    proxySession,
                    startOffset = currentPosition,
                    maxBlockCount = prefetchBlockCount
                )

                val blockIndex = proxySession.rangeCache.getBlockIndex(currentPosition)
                val blockRange = buildBlockRange(proxySession, blockIndex)
                if (blockRange == null) {
                    FileLogger.e(
                        TAG,
                        "Sequential read invalid block index, session=${proxySession.sessionId}, " +
                            "blockIndex=$blockIndex, currentPosition=$currentPosition, " +
                            "range=$rangeStart-$rangeEndInclusive, totalLength=$totalLength"
                    )
                    throw IOException("Invalid block index=$blockIndex for session=${proxySession.sessionId}")
                }
                val blockRangeText = blockRange.toHeaderValue()
                // The whole block must be cached, not just the bytes still needed, because
                // readBlock fetches by block index.
                val cacheReady = waitForCacheHit(
                    proxySession = proxySession,
                    requestedRange = blockRange,
                    timeoutMs = SEQUENTIAL_BLOCK_WAIT_TIMEOUT_MS,
                    intervalMs = CACHE_WAIT_INTERVAL_MS
                )
                if (!cacheReady) {
                    FileLogger.e(
                        TAG,
                        "Sequential read cache wait returned false, session=${proxySession.sessionId}, " +
                            "blockIndex=$blockIndex, range=$blockRangeText, currentPosition=$currentPosition, " +
                            "responseRange=$rangeStart-$rangeEndInclusive, timeoutMs=$SEQUENTIAL_BLOCK_WAIT_TIMEOUT_MS, " +
                            "intervalMs=$CACHE_WAIT_INTERVAL_MS"
                    )
                    throw IOException(
                        "Timed out waiting for block=$blockIndex, range=$blockRangeText, session=${proxySession.sessionId}"
                    )
                }

                val blockBytes = proxySession.rangeCache.readBlock(blockIndex)
                if (blockBytes == null) {
                    FileLogger.e(
                        TAG,
                        "Sequential read cached block missing, session=${proxySession.sessionId}, " +
                            "blockIndex=$blockIndex, range=$blockRangeText, currentPosition=$currentPosition, " +
                            "responseRange=$rangeStart-$rangeEndInclusive"
                    )
                    throw IOException("Cached block missing, block=$blockIndex, session=${proxySession.sessionId}")
                }

                // Example: with a block size of 1,048,576 and currentPosition 3,000,000 in block
                // 2, the block starts at 2,097,152 and offsetInBlock is 902,848, so at most
                // 145,728 bytes are copied from it. The check below catches a block shorter than
                // the offset, or a block size that disagrees with rangeCache.getBlockIndex.
                val blockStartOffset = blockIndex.toLong() * proxySession.blockSizeBytes
                val offsetInBlock = (currentPosition - blockStartOffset).toInt()
                if (offsetInBlock < 0 || offsetInBlock >= blockBytes.size) {
                    FileLogger.e(
                        TAG,
                        "Sequential read offset outside cached block, session=${proxySession.sessionId}, " +
                            "blockIndex=$blockIndex, range=$blockRangeText, currentPosition=$currentPosition, " +
                            "responseRange=$rangeStart-$rangeEndInclusive, blockStartOffset=$blockStartOffset, " +
                            "offsetInBlock=$offsetInBlock, blockSize=${blockBytes.size}"
                    )
                    throw IOException(
                        "Offset outside cached block, block=$blockIndex, offsetInBlock=$offsetInBlock, size=${blockBytes.size}"
                    )
                }
                val remainingRequested = (rangeEndInclusive - currentPosition + 1)
                    .coerceAtMost(Int.MAX_VALUE.toLong())
                    .toInt()
                // Copies the least of three amounts: what is left in the block, in the caller's
                // buffer, and in the range.
                val bytesToCopy = minOf(
                    blockBytes.size - offsetInBlock,
                    length - totalBytesRead,
                    remainingRequested
                )

                System.arraycopy(blockBytes, offsetInBlock, buffer, offset + totalBytesRead, bytesToCopy)
                totalBytesRead += bytesToCopy
                currentPosition += bytesToCopy
            }

            return if (totalBytesRead > 0) totalBytesRead else -1
        }

        /**
         * Reports how many bytes can be read without waiting. It sums cached bytes from the
         * current position across consecutive CACHED blocks, stops at the first block that is not
         * cached, and caps the total at Int.MAX_VALUE. It reads each such block to learn its size
         * and queues no downloads.
         */
        @Synchronized
        override fun available(): Int {
            if (isClosed || currentPosition > rangeEndInclusive) {
                return 0
            }

            var availableBytes = 0L
            var probePosition = currentPosition
            while (probePosition <= rangeEndInclusive) {
                val blockIndex = proxySession.rangeCache.getBlockIndex(probePosition)
                if (proxySession.rangeCache.getBlockStatus(blockIndex) != RangeCache.BlockStatus.CACHED) {
                    break
                }

                val blockBytes = proxySession.rangeCache.readBlock(blockIndex) ?: break
                val blockStartOffset = blockIndex.toLong() * proxySession.blockSizeBytes
                val offsetInBlock = (probePosition - blockStartOffset).toInt()
                if (offsetInBlock < 0 || offsetInBlock >= blockBytes.size) {
                    break
                }

                val remainingRequested = (rangeEndInclusive - probePosition + 1)
                    .coerceAtMost(Int.MAX_VALUE.toLong())
                    .toInt()
                val bytesInBlock = minOf(
                    blockBytes.size - offsetInBlock,
                    remainingRequested
                )
                if (bytesInBlock <= 0) {
                    break
                }

                availableBytes += bytesInBlock.toLong()
                if (availableBytes >= Int.MAX_VALUE.toLong()) {
                    return Int.MAX_VALUE
                }
                probePosition += bytesInBlock.toLong()
            }

            return availableBytes.toInt()
        }

        /**
         * Releases the active-stream slot once; any later read throws "Stream closed".
         */
        @Synchronized
        override fun close() {
            if (isClosed) {
                return
            }

            isClosed = true
            try {
                super.close()
            } finally {
                proxySession.releaseActiveStream()
            }
        }
    }
}
