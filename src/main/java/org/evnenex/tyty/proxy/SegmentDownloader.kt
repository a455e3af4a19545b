/*
 * Fetches one fixed-size block of a session's upstream content into memory with an HTTP Range GET,
 * making up to three attempts. downloadBlock works out the byte range from the block index and the
 * session's block size, then loops over executeRequest. For CLOUD189 sources, executeRequest may
 * call the refresh callback before the request, and once more after a non-cancellation failure.
 * executeRequestOnce takes one url-and-headers snapshot from the session, sends it through
 * WebDavRedirectHelper, and reads the body up to the range's length. Cancellation is polled
 * through isCancelled at each stage and raised as CancellationException, which ends the retries.
 */
package org.evnenex.tyty.proxy

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.util.FileLogger

/**
 * 分段下载器。
 *
 * 只负责把某一块数据从上游拉回内存，不直接写缓存文件。
 */
class SegmentDownloader(
    private val session: ProxySession,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
    private val refreshCloud189Snapshot: ((reason: String) -> Boolean)? = null,
) {
    /**
     * Returns a failure at once if the content length is unknown or the block lies past the end.
     * Otherwise it returns the block's bytes from the first attempt that succeeds, or the last
     * error.
     */
    fun downloadBlock(
        blockIndex: Int,
        isCancelled: () -> Boolean = { false },
    ): Result<ByteArray> {
        // Without a positive total length, the last block's end cannot be bounded, so no range is
        // built.
        if (session.contentLength <= 0L) {
            return Result.failure(
                IllegalStateException("contentLength unavailable for session=${session.sessionId}"),
            )
        }

        val rangeResult = buildBlockRange(blockIndex)
        if (rangeResult.isFailure) {
            return Result.failure(rangeResult.exceptionOrNull() ?: IOException("invalid block range"))
        }

        val range = rangeResult.getOrThrow()
        var lastError: Throwable? = null
        // Each attempt can send two requests through the Cloud189 retry in executeRequest, so one
        // call may reach the upstream up to six times.
        repeat(MAX_RETRY_COUNT) { attempt ->
            val downloadResult = runCatching {
                ensureNotCancelled(blockIndex, range, isCancelled)
                executeRequest(blockIndex, range, isCancelled)
            }
            if (downloadResult.isSuccess) {
                // A cancel that lands after the body was fully read still discards the bytes. On
                // success exceptionOrNull is null, so a fresh CancellationException is returned.
                if (isCancelled()) {
                    return Result.failure(
                        downloadResult.exceptionOrNull()
                            ?: newCancellationException(blockIndex, range)
                    )
                }
                return downloadResult
            }

            val error = downloadResult.exceptionOrNull()
            lastError = error
            // Cancellation returns without logging or retrying, whether it came as the thrown
            // error or was only seen through the flag.
            if (error is CancellationException || isCancelled()) {
                return Result.failure(
                    downloadResult.exceptionOrNull()
                        ?: newCancellationException(blockIndex, range)
                )
            }
            FileLogger.e(
                TAG,
                "Block download failed, session=${session.sessionId}, block=$blockIndex, range=${range.toHeaderValue()}, attempt=${attempt + 1}",
                error,
            )
        }

        // Every failed attempt sets lastError, so the fallback IOException is reached only if no
        // attempt ran.
        return Result.failure(lastError ?: IOException("unknown download error"))
    }

    /**
     * 执行真实的Range请求。
     *
     * Cloud189 在发起分块 GET 前：
     * - 只有当前有效 URL 已经接近过期，才会先触发一次刷新
     * - 刷新失败时只记录日志，仍然用当前 URL 尝试请求
     *
     * 请求抛出非取消异常时，Cloud189 会再触发一次刷新，刷新成功则重试一次。
     */
    private fun executeRequest(
        blockIndex: Int,
        range: HttpRange,
        isCancelled: () -> Boolean,
    ): ByteArray {
        // Checked before the refresh so a cancelled download does not trigger a Cloud189 refresh.
        ensureNotCancelled(blockIndex, range, isCancelled)
        val preRefreshReason = "pre_request:block=$blockIndex,range=${range.toHeaderValue()}"
        // A failed or skipped pre-refresh is not fatal; the request still goes out with whatever
        // snapshot the session holds.
        if (shouldRefreshCloud189BeforeRequest()) {
            val refreshSucceeded = triggerCloud189Refresh(preRefreshReason)
            if (!refreshSucceeded) {
                FileLogger.w(
                    TAG,
                    "Cloud189 pre-refresh skipped or failed, session=${session.sessionId}, block=$blockIndex, range=${range.toHeaderValue()}",
                )
            }
        }

        // The second request runs only for Cloud189, only after a non-cancellation exception, and
        // only when the refresh callback returns true. Otherwise the first exception propagates
        // unchanged.
        return try {
            executeRequestOnce(blockIndex, range, isCancelled)
        } catch (exception: Exception) {
            if (!shouldHandleCloud189RefreshAfterException(exception)) {
                throw exception
            }

            val refreshSucceeded = triggerCloud189Refresh(
                "retry_after_exception:block=$blockIndex,range=${range.toHeaderValue()}",
            )
            if (!refreshSucceeded) {
                throw exception
            }

            FileLogger.i(
                TAG,
                "Retrying block request after Cloud189 refresh, session=${session.sessionId}, block=$blockIndex, range=${range.toHeaderValue()}",
            )
            try {
                executeRequestOnce(blockIndex, range, isCancelled)
            } catch (retryException: Exception) {
                // Keeps the first failure attached to the retry's exception, so both causes reach
                // the log in downloadBlock.
                retryException.addSuppressed(exception)
                throw retryException
            }
        }
    }

    private fun executeRequestOnce(
        blockIndex: Int,
        range: HttpRange,
        isCancelled: () -> Boolean,
    ): ByteArray {
        ensureNotCancelled(blockIndex, range, isCancelled)

        // 发请求前先取当前链路状态快照，整个请求都使用这份快照中的 url 和 headers。
        return session.getCurrentUpstreamRequestState().let { upstreamRequestState ->
            executeResolvedRequest(blockIndex, range, upstreamRequestState).response.use { response ->
                // A 200 ignores the Range and carries the file from byte 0, so only a block that
                // starts there can take its head.
                if (response.code != 206 && (response.code != 200 || range.start != 0L)) {
                    throw IOException("Unexpected response code ${response.code}")
                }
                val body = response.body
                ensureNotCancelled(blockIndex, range, isCancelled)
                body.byteStream().use { inputStream ->
                    val outputStream = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        ensureNotCancelled(blockIndex, range, isCancelled)
                        // Reading stops at the block's end, also when the body runs on past it.
                        val remaining = range.contentLength() - outputStream.size()
                        if (remaining <= 0L) {
                            break
                        }
                        // Capping the read length at remaining keeps bytes past the block out of
                        // the result. For example, with 100 bytes left and an 8 KB buffer, at most
                        // 100 bytes are read.
                        val bytesRead = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (bytesRead < 0) {
                            break
                        }
                        if (bytesRead == 0) {
                            continue
                        }
                        outputStream.write(buffer, 0, bytesRead)
                        // Counted per chunk as it arrives, so bytes from attempts that later fail
                        // or are cancelled are included too.
                        session.recordDownloadedBytes(bytesRead.toLong())
                    }
                    ensureNotCancelled(blockIndex, range, isCancelled)
                    outputStream.toByteArray()
                }
            }
        }
    }

    private fun newUpstreamRequestBuilder(
        upstreamRequestState: UpstreamRequestState,
    ): Request.Builder {
        // 用快照中的 url 和 headers 构建请求，跳过名称或值为空白的请求头。
        return Request.Builder()
            .url(upstreamRequestState.url)
            .get()
            .apply {
                // Entries whose name or value is blank are dropped instead of being sent as empty
                // headers.
                upstreamRequestState.headers.forEach { (name, value) ->
                    if (name.isNotBlank() && value.isNotBlank()) {
                        header(name, value)
                    }
                }
            }
    }

    private fun executeResolvedRequest(
        blockIndex: Int,
        range: HttpRange,
        upstreamRequestState: UpstreamRequestState,
    ): WebDavRedirectHelper.ResolvedRequestResult {
        val request = newUpstreamRequestBuilder(upstreamRequestState).apply {
            // Added after the snapshot headers, and OkHttp's header() replaces same-named values,
            // so this block's range wins over any Range header in the snapshot.
            header("Range", range.toHeaderValue())
        }.build()
        // The built request and its resolved result are handed to the session after every
        // execution, before the status code is checked.
        return WebDavRedirectHelper.executeWithResolvedRequest(
            client = okHttpClient,
            request = request,
            sourceType = session.sourceType,
            logTag = TAG,
        ).also { session.recordResolvedRequest(request, it) }
    }

    private fun shouldRefreshCloud189BeforeRequest(): Boolean {
        // Pre-refresh happens only when the session itself reports the Cloud189 final URL as close
        // to expiring.
        return session.sourceType == ProxySourceType.CLOUD189 && session.isCloud189FinalUrlExpiringSoon()
    }

    private fun shouldHandleCloud189RefreshAfterException(exception: Exception): Boolean {
        if (session.sourceType != ProxySourceType.CLOUD189) {
            return false
        }
        if (exception is CancellationException) {
            return false
        }
        // Any other exception from a Cloud189 request, including the IOException for an unexpected
        // status code, leads to a refresh attempt.
        return true
    }

    private fun triggerCloud189Refresh(reason: String): Boolean {
        // A missing callback counts the same as a failed refresh.
        return refreshCloud189Snapshot?.invoke(reason) == true
    }

    private fun buildBlockRange(blockIndex: Int): Result<HttpRange> {
        // The index is widened to Long before multiplying so large indexes do not overflow Int.
        // For example, with a 1048576-byte block size, block 2 starts at 2097152.
        val start = blockIndex.toLong() * session.blockSizeBytes
        if (start >= session.contentLength) {
            return Result.failure(
                IllegalArgumentException(
                    "Block index out of bounds, session=${session.sessionId}, block=$blockIndex, contentLength=${session.contentLength}",
                ),
            )
        }

        // The last block is clipped to the file's end. Continuing the example with contentLength
        // 2500000, the end is min(3145727, 2499999) = 2499999.
        val endInclusive = minOf(
            start + session.blockSizeBytes - 1L,
            session.contentLength - 1L,
        )
        return Result.success(HttpRange(start = start, endInclusive = endInclusive))
    }

    private fun ensureNotCancelled(
        blockIndex: Int,
        range: HttpRange,
        isCancelled: () -> Boolean,
    ) {
        if (isCancelled()) {
            throw newCancellationException(blockIndex, range)
        }
    }

    private fun newCancellationException(
        blockIndex: Int,
        range: HttpRange,
    ): CancellationException {
        return CancellationException(
            "Download cancelled, session=${session.sessionId}, block=$blockIndex, range=${range.toHeaderValue()}",
        )
    }

    companion object {
        private const val TAG = "SegmentDownloader"
        /**
         * Counts total attempts in downloadBlock, the first included.
         */
        private const val MAX_RETRY_COUNT = 3
    }
}
