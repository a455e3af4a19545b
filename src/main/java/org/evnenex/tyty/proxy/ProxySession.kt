/*
 * Holds the per-session state of a local streaming proxy that relays one upstream resource to
 * clients through a per-session block cache. Range support moves among UNKNOWN, SUPPORTED and
 * UNSUPPORTED through synchronized transitions. Cache-backed streaming is allowed only when a
 * positive content length and SUPPORTED status are both present. Upstream requests are addressed
 * from, in order, a Cloud189 final URL snapshot, a remembered post-redirect URL with its headers,
 * or the original URL. Each move of the active block trims the cache around it, while a
 * short-lived startup tail protection range is passed along to the trim. Stream and byte counters
 * are atomics, and the other mutable fields are volatile or read and written under the instance
 * monitor.
 */
package org.evnenex.tyty.proxy

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.ranges.IntRange
import org.evnenex.tyty.cloud189.model.Cloud189DownloadUrlSnapshot
import org.evnenex.tyty.cloud189.model.Cloud189ProxyExpirySupport
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.util.FileLogger

/**
 * 本地代理会话。
 */
@ConsistentCopyVisibility
data class ProxySession private constructor(
    /**
     * 代理自己生成的短 session id。
     */
    val sessionId: String,
    /**
     * 本次代理请求对应的来源类型。
     */
    val sourceType: ProxySourceType,
    /**
     * 首次创建 session 时收到的上游地址。
     */
    val originalUrl: String,
    /**
     * 访问原始上游 URL 时额外需要携带的请求头。
     */
    val headers: Map<String, String> = emptyMap(),
    /**
     * 上游响应中的 MIME 类型。
     */
    val mimeType: String? = null,
    /**
     * Cloud189 最终下载地址的刷新上下文。
     */
    val cloud189RefreshContext: Cloud189RefreshContext? = null,
    /**
     * Session 创建时间。
     */
    val createdAtMs: Long = System.currentTimeMillis(),
    /**
     * 每个缓存块固定大小，默认 1MB。
     */
    val blockSizeBytes: Long = DiskBlockStore.BLOCK_SIZE_BYTES,
    /**
     * 当前 session 独立维护的按块缓存。
     */
    val rangeCache: RangeCache,
    /**
     * 最近一次从上游探测到的完整资源长度。
     * 未拿到前为 -1。
     */
    @Volatile
    var contentLength: Long = -1L,
    /**
     * 上游是否明确声明支持 Range / Accept-Ranges。
     */
    @Volatile
    var acceptsRange: Boolean = false,
    /**
     * 最近一次上游返回的 Content-Type。
     * 可与 mimeType 同时保留，mimeType 更偏向解析结果。
     */
    @Volatile
    var contentType: String? = null,
    /**
     * 是否已经通过真实 Range 请求验证成功。
     */
    @Volatile
    var isRangeNegotiated: Boolean = false,
    /**
     * Session 级 Range 能力状态。
     * UNKNOWN 表示尚未确认；SUPPORTED 表示可走缓存直送；UNSUPPORTED 表示当前 session 不能走缓存直送。
     */
    @Volatile
    var rangeSupportStatus: RangeSupportStatus = if (acceptsRange || isRangeNegotiated) {
        /**
         * Kotlin evaluates defaults in order, so this reads the two flags passed above; a session
         * created with either flag set starts as SUPPORTED, otherwise UNKNOWN until a confirm or
         * reset call changes it.
         */
        RangeSupportStatus.SUPPORTED
    } else {
        RangeSupportStatus.UNKNOWN
    },
    /**
     * 记录该会话最后访问时间。
     */
    @Volatile
    var lastAccessedAtMs: Long = createdAtMs,
    /**
     * 当前活跃缓存块索引，-1 表示尚未激活。
     */
    @Volatile
    var activeBlockIndex: Int = -1,
    /**
     * 最近一次客户端请求的起始 Range 位置。
     * 用于 seek 感知：当新的 Range 请求起点与上次相差超过阈值时，判定为用户 seek。
     * -1 表示尚未记录过任何请求。
     */
    @Volatile
    var lastRequestRangeStart: Long = -1L,
    /**
     * seek 冷却截止时间戳。
     * 在此时间戳之前不再重复判定 seek。
     */
    @Volatile
    var seekCooldownUntilMs: Long = 0L
) {
    /**
     * 最近一次下载位图更新的时间戳。
     */
    @Volatile
    var lastDownloadUpdateAtMs: Long = 0L
        // The setter is private, so only recordDownloadedBytes moves this timestamp, and only for
        // a positive byte count.
        private set

    /**
     * 当前 session 生命周期内从上游成功读回的字节总数。
     */
    private val downloadedBytesCounter = AtomicLong(0L)

    /**
     * 当前仍在占用该 session 的活跃客户端流数量。
     */
    private val activeStreamCount = AtomicInteger(0)

    /**
     * 最近一次可用的 Cloud189 最终下载地址快照。
     */
    @Volatile
    private var cloud189DownloadUrlSnapshot: Cloud189DownloadUrlSnapshot? = null

    /**
     * 当前会话真正写入上游请求的最终生效状态。
     * 这里用于保留 redirect 后的最终 URL 与对应 headers，避免每个 chunk 都重新从原始 URL 和原始 header 开始。
     */
    @Volatile
    private var resolvedUpstreamState: ResolvedUpstreamState? = null

    /**
     * 启动尾块保护范围。
     */
    @Volatile
    private var startupTailProtectedBlockRange: IntRange? = null

    /**
     * 启动尾块保护的生效截止时间。
     * 过期后立即释放尾块保护。
     */
    @Volatile
    private var startupTailProtectionUntilMs: Long = 0L

    /**
     * 创建带 Cloud189 URL 快照的 session。
     * copy 默认不会携带额外初始快照，这里保证首次创建路径也能带入已有快照。
     */
    constructor(
        sessionId: String,
        sourceType: ProxySourceType,
        originalUrl: String,
        headers: Map<String, String> = emptyMap(),
        mimeType: String? = null,
        cloud189RefreshContext: Cloud189RefreshContext? = null,
        initialCloud189DownloadUrlSnapshot: Cloud189DownloadUrlSnapshot? = null,
        createdAtMs: Long = System.currentTimeMillis(),
        blockSizeBytes: Long = DiskBlockStore.BLOCK_SIZE_BYTES,
        rangeCache: RangeCache,
        contentLength: Long = -1L,
        acceptsRange: Boolean = false,
        contentType: String? = null,
        isRangeNegotiated: Boolean = false,
        rangeSupportStatus: RangeSupportStatus = if (acceptsRange || isRangeNegotiated) {
            // This is the same default as in the primary constructor, so both creation paths
            // derive the starting status from acceptsRange and isRangeNegotiated in the same way.
            RangeSupportStatus.SUPPORTED
        } else {
            RangeSupportStatus.UNKNOWN
        },
        lastAccessedAtMs: Long = createdAtMs,
        activeBlockIndex: Int = -1,
        lastRequestRangeStart: Long = -1L,
        seekCooldownUntilMs: Long = 0L
    ) : this(
        sessionId = sessionId,
        sourceType = sourceType,
        originalUrl = originalUrl,
        headers = headers,
        mimeType = mimeType,
        cloud189RefreshContext = cloud189RefreshContext,
        createdAtMs = createdAtMs,
        blockSizeBytes = blockSizeBytes,
        rangeCache = rangeCache,
        contentLength = contentLength,
        acceptsRange = acceptsRange,
        contentType = contentType,
        isRangeNegotiated = isRangeNegotiated,
        rangeSupportStatus = rangeSupportStatus,
        lastAccessedAtMs = lastAccessedAtMs,
        activeBlockIndex = activeBlockIndex,
        lastRequestRangeStart = lastRequestRangeStart,
        seekCooldownUntilMs = seekCooldownUntilMs
    ) {
        // The snapshot is a body property, so it is assigned here after delegating to the primary
        // constructor. copy() runs only the primary constructor, so a copied session starts with a
        // null snapshot, a null resolved state and fresh counters.
        cloud189DownloadUrlSnapshot = initialCloud189DownloadUrlSnapshot
    }

    /**
     * 判断 Range 支持是否已被确认。
     */
    fun isRangeSupported(): Boolean = rangeSupportStatus == RangeSupportStatus.SUPPORTED

    /**
     * 判断上游资源是否已被 session 级判定为不支持 Range。
     */
    fun isRangeUnsupported(): Boolean = rangeSupportStatus == RangeSupportStatus.UNSUPPORTED

    /**
     * 仅当缓存层拿到了稳定的资源长度，且 Range 已确认可用时，才允许走缓存直送。
     */
    fun canServeCacheBackedStreaming(): Boolean = contentLength > 0L && isRangeSupported()

    /**
     * 更新最近访问时间。
     */
    fun updateLastAccessed() {
        // This refreshes the idle baseline only and leaves the active stream count untouched.
        lastAccessedAtMs = System.currentTimeMillis()
    }

    /**
     * 标记一个新的活跃客户端流，同时刷新空闲计时基线。
     */
    fun acquireActiveStream(nowMs: Long = System.currentTimeMillis()): Int {
        // Idle timing restarts when a stream is acquired, so the session does not look idle as a
        // stream begins. The return value is the count after the increment, for example 1 for the
        // first stream.
        lastAccessedAtMs = nowMs
        return activeStreamCount.incrementAndGet()
    }

    /**
     * 释放一个已结束的活跃客户端流。
     *
     * 计数保持安全下限，避免异常双释放导致计数变为负数。
     */
    fun releaseActiveStream(): Int {
        // A compare-and-set loop is used instead of decrementAndGet so the count can never go
        // below zero. If another thread changes the count between get and compareAndSet, the loop
        // re-reads it and retries.
        while (true) {
            val currentCount = activeStreamCount.get()
            // An extra release at count 0 only logs a warning and returns 0, leaving the counter
            // unchanged.
            if (currentCount <= 0) {
                FileLogger.w(TAG, "Active stream release underflow, session=$sessionId, count=$currentCount")
                return 0
            }
            val nextCount = currentCount - 1
            if (activeStreamCount.compareAndSet(currentCount, nextCount)) {
                // Returns the count after the decrement, for example 2 becomes 1; 0 means no
                // streams remain.
                return nextCount
            }
        }
    }

    /**
     * 当前是否仍有客户端流正在占用该 session。
     */
    fun hasActiveStreams(): Boolean {
        return activeStreamCount.get() > 0
    }

    /**
     * 返回当前活跃流数量。
     */
    fun getActiveStreamCount(): Int {
        return activeStreamCount.get()
    }

    // Marks Range as usable. acceptsRange becomes true if either flag is true, and
    // isRangeNegotiated can only turn on here because the current value is ORed with negotiated.
    // With all defaults the status becomes SUPPORTED while acceptsRange is set to false.
    @Synchronized
    fun confirmRangeSupported(
        negotiated: Boolean = false,
        acceptRangesAdvertised: Boolean = negotiated,
        reason: String? = null
    ) {
        applyRangeSupportState(
            status = RangeSupportStatus.SUPPORTED,
            acceptsRange = acceptRangesAdvertised || negotiated,
            isRangeNegotiated = isRangeNegotiated || negotiated,
            reason = reason
        )
    }

    // Clears both flags together with the status, so canServeCacheBackedStreaming returns false
    // from this point on, even for a session that was SUPPORTED.
    @Synchronized
    fun confirmRangeUnsupported(reason: String? = null) {
        applyRangeSupportState(
            status = RangeSupportStatus.UNSUPPORTED,
            acceptsRange = false,
            isRangeNegotiated = false,
            reason = reason
        )
    }

    // Returns the session to UNKNOWN with both flags cleared, so support has to be confirmed again
    // before cache-backed streaming is allowed.
    @Synchronized
    fun resetRangeSupport(reason: String? = null) {
        applyRangeSupportState(
            status = RangeSupportStatus.UNKNOWN,
            acceptsRange = false,
            isRangeNegotiated = false,
            reason = reason
        )
    }

    // All three public transitions end here under the same monitor, so other synchronized code
    // sees the status and both flags change together. The volatile fields can still be read one at
    // a time without the lock.
    @Synchronized
    private fun applyRangeSupportState(
        status: RangeSupportStatus,
        acceptsRange: Boolean,
        isRangeNegotiated: Boolean,
        reason: String?
    ) {
        val previousStatus = rangeSupportStatus
        val previousAcceptsRange = this.acceptsRange
        val previousNegotiated = this.isRangeNegotiated
        rangeSupportStatus = status
        this.acceptsRange = acceptsRange
        this.isRangeNegotiated = isRangeNegotiated
        // The fields are always written. Only the log line is skipped when nothing changed, so
        // repeated confirmations stay quiet.
        if (previousStatus == status &&
            previousAcceptsRange == this.acceptsRange &&
            previousNegotiated == this.isRangeNegotiated
        ) {
            return
        }
        // A null reason is logged as "unspecified".
        FileLogger.i(
            TAG,
            "Updated range support state, session=$sessionId, previousStatus=$previousStatus, newStatus=$status, " +
                "previousAcceptsRange=$previousAcceptsRange, acceptsRange=${this.acceptsRange}, " +
                "previousNegotiated=$previousNegotiated, negotiated=${this.isRangeNegotiated}, " +
                "reason=${reason ?: "unspecified"}"
        )
    }

    /**
     * 返回当前会话绑定的 Cloud189 刷新上下文。
     */
    fun getCloud189RefreshContextOrNull(): Cloud189RefreshContext? = cloud189RefreshContext

    /**
     * 返回当前会话最近可用的 Cloud189 最终下载地址快照。
     */
    @Synchronized
    fun getCloud189DownloadUrlSnapshotOrNull(): Cloud189DownloadUrlSnapshot? = cloud189DownloadUrlSnapshot

    /**
     * 覆盖当前会话的 Cloud189 final URL 快照。
     */
    @Synchronized
    fun updateCloud189DownloadUrlSnapshot(snapshot: Cloud189DownloadUrlSnapshot) {
        cloud189DownloadUrlSnapshot = snapshot
    }

    /**
     * 判断当前 Cloud189 final URL 是否进入预刷新窗口。
     * 非 Cloud189 来源始终返回 false。
     */
    fun isCloud189FinalUrlExpiringSoon(
        nowMs: Long = System.currentTimeMillis(),
        leadTimeMs: Long = 60_000L
    ): Boolean {
        // Only Cloud189 sessions carry a final URL with an expiry time, so every other source
        // returns false here.
        if (sourceType != ProxySourceType.CLOUD189) {
            return false
        }
        // A missing snapshot passes a null expiry on. The expiry decision is left to
        // Cloud189ProxyExpirySupport, with leadTimeMs defaulting to 60 s.
        val downloadUrlSnapshot = getCloud189DownloadUrlSnapshotOrNull()
        return Cloud189ProxyExpirySupport.isExpiringSoon(
            expiresAtMs = downloadUrlSnapshot?.finalUrlExpiresAtMs,
            nowMs = nowMs,
            leadTimeMs = leadTimeMs
        )
    }

    /**
     * 取出当前 session 最新的上游地址和请求头。
     * 普通直链优先使用最近一次 redirect 后真正可用的 URL，Cloud189 优先使用最终下载地址快照。
     */
    @Synchronized
    fun getCurrentUpstreamRequestState(): UpstreamRequestState {
        // Reads the snapshot and the resolved state under the same lock their writers use, so one
        // call never mixes two updates. Every branch returns copied headers, so callers cannot
        // change the stored maps.
        val downloadUrlSnapshot = cloud189DownloadUrlSnapshot
        // Cloud189 有快照时直接访问快照中的最终下载地址。
        if (sourceType == ProxySourceType.CLOUD189 && downloadUrlSnapshot != null) {
            // This branch keeps the session's original headers; only the URL and the timestamp
            // come from the snapshot.
            return UpstreamRequestState(
                url = downloadUrlSnapshot.finalUrl,
                headers = headers.copyHeaders(),
                updatedAtMs = downloadUrlSnapshot.finalUrlResolvedAtMs,
                hasDownloadUrlSnapshot = true
            )
        }

        // 已记录 redirect 后的最终地址时，后续请求直达该地址。
        val resolvedState = resolvedUpstreamState
        // Reached for non-Cloud189 sources, or for a Cloud189 session that has no snapshot yet.
        if (resolvedState != null) {
            return UpstreamRequestState(
                url = resolvedState.url,
                headers = resolvedState.headers.copyHeaders(),
                updatedAtMs = resolvedState.updatedAtMs,
                hasDownloadUrlSnapshot = true
            )
        }

        // In the fallback, updatedAtMs is the session creation time and hasDownloadUrlSnapshot is
        // false.
        return UpstreamRequestState(
            url = originalUrl,
            headers = headers.copyHeaders(),
            updatedAtMs = createdAtMs,
            hasDownloadUrlSnapshot = false
        )
    }

    /**
     * 返回当前普通直链已缓存的最终生效状态的副本。
     */
    @Synchronized
    fun getResolvedUpstreamStateOrNull(): ResolvedUpstreamState? {
        // Returns a copy, so the stored headers cannot be changed through it. Returns null before
        // any redirect has been recorded or after clearResolvedUpstreamState.
        val state = resolvedUpstreamState ?: return null
        return ResolvedUpstreamState(
            url = state.url,
            headers = state.headers.copyHeaders(),
            updatedAtMs = state.updatedAtMs
        )
    }

    /**
     * 记录当前普通直链最终真正可用的上游地址。
     * 这里不写入快照，只保存“这次 redirect 之后实际应该命中的 URL + header”。
     */
    @Synchronized
    fun updateResolvedUpstreamState(
        url: String,
        headers: Map<String, String>,
        updatedAtMs: Long = System.currentTimeMillis()
    ) {
        // Replaces any earlier state. The headers are copied, so later edits to the caller's map
        // do not affect the session.
        resolvedUpstreamState = ResolvedUpstreamState(
            url = url,
            headers = headers.copyHeaders(),
            updatedAtMs = updatedAtMs
        )
    }

    /**
     * 记录一次请求的 redirect 结果：落到新地址且成功时保存最终 URL + header，后续请求直达；
     * 已保存的地址失效（非 2xx，416 除外）时清空，下次从原始 URL 重新走 redirect。
     */
    fun recordResolvedRequest(request: okhttp3.Request, result: WebDavRedirectHelper.ResolvedRequestResult) {
        // There are three outcomes. A success at a URL different from the request URL stores that
        // URL and its reusable headers. A success at the same URL leaves the stored state alone.
        // Any failure except 416 clears it. For example, a 206 after a redirect is stored, a 403
        // clears, and a 416 keeps the stored URL.
        val response = result.response
        if (response.isSuccessful && result.finalUrl != request.url.toString()) {
            updateResolvedUpstreamState(result.finalUrl, result.reusableHeaders)
        } else if (!response.isSuccessful && response.code != 416) {
            clearResolvedUpstreamState()
        }
    }

    /**
     * 清空当前普通直链的最终生效状态。
     */
    @Synchronized
    fun clearResolvedUpstreamState() {
        // Returns early, without logging, when nothing is stored, so repeated clears have no
        // effect.
        val previousState = resolvedUpstreamState ?: return
        resolvedUpstreamState = null
        FileLogger.i(
            TAG,
            "Cleared resolved upstream state, session=$sessionId, url=${previousState.url}"
        )
    }

    /**
     * 记录并探测 Range 请求是否构成 seek 行为。
     *
     * 当新请求起始位置与上次记录位置的差值达到 SEEK_DETECTION_THRESHOLD_BYTES 时，
     * 判定为用户拖动进度条（seek），并设置 seek 冷却时间；冷却期内不再判定 seek。
     */
    fun detectAndRecordSeek(newRangeStart: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        // A negative start is ignored entirely and leaves the recorded position unchanged.
        if (newRangeStart < 0L) {
            return false
        }

        val previousStart = lastRequestRangeStart
        // The baseline is stored before the checks below, so every non-negative request moves it,
        // including the first call and calls during cooldown.
        lastRequestRangeStart = newRangeStart

        // The first recorded request has nothing to compare against, so it is never treated as a
        // seek.
        if (previousStart < 0L) {
            return false
        }

        // While the cooldown runs, jumps are not reported, but the baseline above has already
        // moved to the new start.
        if (seekCooldownUntilMs > nowMs) {
            return false
        }

        // The absolute distance is used, so backward jumps count as well. Moving from 10,000,000
        // back to 9,700,000 gives 300,000, which reaches the 262,144 threshold.
        val distance = if (newRangeStart >= previousStart) {
            newRangeStart - previousStart
        } else {
            previousStart - newRangeStart
        }

        // Example: a move from 1,000,000 to 1,100,000 gives 100,000 and is not a seek. A move to
        // 1,300,000 gives 300,000, is a seek, and starts a 500 ms cooldown from nowMs.
        if (distance >= SEEK_DETECTION_THRESHOLD_BYTES) {
            seekCooldownUntilMs = nowMs + SEEK_COOLDOWN_MS
            FileLogger.i(
                TAG,
                "Seek detected, session=$sessionId, from=$previousStart, to=$newRangeStart, " +
                    "diff=$distance, cooldownUntilMs=$seekCooldownUntilMs"
            )
            return true
        }

        return false
    }

    /**
     * 判断当前是否处于 seek 冷却窗口内。
     */
    fun isInSeekCooldown(nowMs: Long = System.currentTimeMillis()): Boolean {
        return seekCooldownUntilMs > nowMs
    }

    /**
     * 刷新启动尾块保护。
     *
     * 保护文件最后 TAIL_PROTECTED_BLOCK_COUNT 个块，时间窗口只覆盖起播后的短暂探测阶段。
     */
    fun refreshStartupTailProtection(nowMs: Long = System.currentTimeMillis()) {
        // Without a positive length there is no last byte. No protection is set, and any earlier
        // range and deadline stay as they were.
        if (contentLength <= 0L) {
            return
        }
        val lastBlockIndex = rangeCache.getBlockIndex(contentLength - 1L)
        // If the last block index is 19, the range is 12..19. If the last index is 3, the first
        // protected index is clamped to 0 and the range is 0..3, so small files protect every block.
        val firstProtectedBlockIndex = (lastBlockIndex - TAIL_PROTECTED_BLOCK_COUNT + 1).coerceAtLeast(0)
        val range = firstProtectedBlockIndex..lastBlockIndex
        startupTailProtectedBlockRange = range
        // Each call restarts the 10 s window from nowMs, so calling again extends the protection.
        startupTailProtectionUntilMs = nowMs + TAIL_PROTECTION_TTL_MS
        FileLogger.i(
            TAG,
            "Refreshed startup tail protection, session=$sessionId, range=${range.first}..${range.last}, " +
                "untilMs=$startupTailProtectionUntilMs"
        )
    }

    /**
     * 返回当前仍然有效的启动尾块保护范围；已过期时清除保护并返回 null。
     */
    fun getActiveTailProtectionRangeOrNull(nowMs: Long = System.currentTimeMillis()): IntRange? {
        // Expiry is lazy: the range is cleared by the first call after the deadline, not by a
        // timer. A deadline exactly equal to nowMs already counts as expired.
        val range = startupTailProtectedBlockRange ?: return null
        if (startupTailProtectionUntilMs > nowMs) {
            return range
        }
        startupTailProtectedBlockRange = null
        startupTailProtectionUntilMs = 0L
        FileLogger.i(
            TAG,
            "Startup tail protection expired, session=$sessionId, range=${range.first}..${range.last}"
        )
        return null
    }

    /**
     * 同步最近一次访问到的缓存块。
     *
     * 当活跃块真正发生切换时，按新活跃块裁剪缓存，并保留仍生效的尾块保护范围。
     */
    fun updateActiveBlock(offset: Long): Boolean {
        if (offset < 0L) {
            return false
        }
        val targetBlockIndex = rangeCache.getBlockIndex(offset)
        // Offsets that map to the block already active return false without trimming, so a trim
        // happens only when reading moves into a different block.
        if (activeBlockIndex == targetBlockIndex) {
            return false
        }
        activeBlockIndex = targetBlockIndex
        // Reading the tail range here can also expire it, in which case null is passed to the
        // trim.
        rangeCache.trimCacheAroundBlock(targetBlockIndex, getActiveTailProtectionRangeOrNull())
        return true
    }

    /**
     * 返回当前读指针附近正在关注的缓存窗口。
     */
    fun getActiveWindowRangeOrNull(): HttpRange? {
        // Needs both an active block and a known length; before the first updateActiveBlock or
        // before the length is known, this returns null.
        if (activeBlockIndex < 0 || contentLength <= 0L) {
            return null
        }
        return rangeCache.getWindowRange(activeBlockIndex, contentLength)
    }

    /**
     * 返回当前活跃窗口内仍缺失的块范围列表。
     */
    fun getMissingRangesInActiveWindow(): List<HttpRange> {
        // Same precondition as getActiveWindowRangeOrNull; in that case an empty list is returned
        // instead of null.
        if (activeBlockIndex < 0 || contentLength <= 0L) {
            return emptyList()
        }
        return rangeCache.getMissingRangesInWindow(activeBlockIndex, contentLength)
    }

    /**
     * 判断目标块是否已经成功缓存。
     */
    fun isBlockCached(blockIndex: Int): Boolean {
        return rangeCache.getBlockStatus(blockIndex) == RangeCache.BlockStatus.CACHED
    }

    /**
     * 从指定偏移开始统计连续缓存边界。
     */
    fun getContiguousCachedEndOffset(startOffset: Long): Long? {
        // Only offsets from 0 up to contentLength - 1 are passed on. With a length of 1000, offset
        // 999 is passed on and offset 1000 returns null, as does any call before the length is
        // known.
        if (contentLength <= 0L || startOffset < 0L || startOffset >= contentLength) {
            return null
        }
        return rangeCache.getContiguousCachedEndOffset(
            startOffset = startOffset,
            totalLength = contentLength
        )
    }

    /**
     * 记录一段已真正写入下载链路的字节数。
     * 传入的是“本次成功推送出去的数据块大小”，不是请求头值。
     */
    fun recordDownloadedBytes(byteCount: Long, nowMs: Long = System.currentTimeMillis()) {
        // Zero and negative counts are ignored, so neither the total nor the timestamp moves for
        // empty writes.
        if (byteCount <= 0L) {
            return
        }
        // The total is atomic, so concurrent streams can add to it without the lock.
        downloadedBytesCounter.addAndGet(byteCount)
        lastDownloadUpdateAtMs = nowMs
    }

    /**
     * 读取当前 session 生命周期内累计的总下载量。
     */
    fun getTotalDownloadedBytes(): Long {
        return downloadedBytesCounter.get()
    }

    // Empty maps become emptyMap(); any other map is copied into a LinkedHashMap, which keeps the
    // headers in their insertion order.
    private fun Map<String, String>.copyHeaders(): Map<String, String> {
        if (isEmpty()) {
            return emptyMap()
        }
        return LinkedHashMap(this)
    }

    // These constants drive seek detection and startup tail protection: a 262,144-byte (256 ×
    // 1024) jump threshold, a 500 ms cooldown, 8 tail blocks and a 10 s protection window.
    companion object {
        private const val TAG = "ProxySession"

        /**
         * seek 检测阈值：请求起始位置与上次记录位置差值达到 256KB 视为 seek。
         */
        private const val SEEK_DETECTION_THRESHOLD_BYTES = 262_144L

        /**
         * seek 冷却时间，冷却期内不再重复判定 seek。
         */
        private const val SEEK_COOLDOWN_MS = 500L

        /**
         * 起播阶段保护的文件尾部块数量。
         */
        private const val TAIL_PROTECTED_BLOCK_COUNT = 8

        /**
         * 尾块保护的生效时长，默认 10 秒。
         */
        private const val TAIL_PROTECTION_TTL_MS = 10_000L
    }
}
