/*
 * Parses a single-segment HTTP Range header into an inclusive byte range and formats it back as a
 * Range request value or a Content-Range response value. When the total length is known, parse
 * clamps the range to it. Input it cannot handle makes it return null. The constructor separately
 * requires start >= 0 and endInclusive >= start.
 */
package org.evnenex.tyty.proxy

import kotlin.math.max
import kotlin.math.min

/**
 * HTTP Range 工具类
 *
 * 支持单段 Range：
 * - bytes=start-end
 * - bytes=start-
 * - bytes=-suffixLength
 *
 * 不支持多段 Range。
 */
data class HttpRange(
    val start: Long,
    val endInclusive: Long
) {
    init {
        require(start >= 0L) { "start must be >= 0" }
        require(endInclusive >= start) { "endInclusive must be >= start" }
    }

    /**
     * Both ends are inclusive, so bytes=0-1023 gives 1024.
     */
    fun contentLength(): Long = endInclusive - start + 1L

    fun toHeaderValue(): String = "bytes=$start-$endInclusive"

    /**
     * totalLength is written exactly as passed. For example, start 0, end 1023 and total 5000 give
     * "bytes 0-1023/5000".
     */
    fun toContentRangeHeader(totalLength: Long): String {
        return "bytes $start-$endInclusive/$totalLength"
    }

    companion object {
        /**
         * 解析单段 Range。
         *
         * @param headerValue Range 请求头，例如 bytes=0-1023
         * @param totalLength 文件总长度，未知时传 null
         * @return 解析成功返回 HttpRange，失败返回 null
         */
        fun parse(
            headerValue: String?,
            totalLength: Long?
        ): HttpRange? {
            if (headerValue.isNullOrBlank()) {
                return null
            }

            val prefix = "bytes="
            // The prefix match ignores case, so "BYTES=0-9" is accepted.
            if (!headerValue.startsWith(prefix, ignoreCase = true)) {
                return null
            }

            val rangePart = headerValue.substring(prefix.length).trim()
            if (rangePart.isBlank()) {
                return null
            }

            // 暂不支持多段 Range。
            if (rangePart.contains(",")) {
                return null
            }

            // Splits on the first dash only, so "10-20" gives start text "10" and end text "20".
            // An empty start text marks the suffix form.
            val dashIndex = rangePart.indexOf('-')
            if (dashIndex < 0) {
                return null
            }

            val startText = rangePart.substring(0, dashIndex).trim()
            val endText = rangePart.substring(dashIndex + 1).trim()

            /**
             * bytes=-500:
             * 表示取最后 500 个字节。
             */
            if (startText.isEmpty()) {
                // The suffix form needs a known, positive total length, because start is counted
                // back from the end.
                if (endText.isEmpty() || totalLength == null || totalLength <= 0L) {
                    return null
                }

                val suffixLength = endText.toLongOrNull() ?: return null
                if (suffixLength <= 0L) {
                    return null
                }

                // Example: total 1000 and suffix 500 give 500..999. A suffix of 2000 is clamped to
                // 0..999.
                val start = max(0L, totalLength - suffixLength)
                val endInclusive = totalLength - 1L
                return HttpRange(start, endInclusive)
            }

            val start = startText.toLongOrNull() ?: return null

            // The open-ended form bytes=start- also needs the total length. For example,
            // bytes=100- with total 1000 gives end 999.
            val requestedEndInclusive = if (endText.isEmpty()) {
                if (totalLength == null || totalLength <= 0L) {
                    return null
                }
                totalLength - 1L
            } else {
                endText.toLongOrNull() ?: return null
            }

            // Rejecting a reversed range here stops the constructor's require from throwing for
            // input such as bytes=20-10.
            if (requestedEndInclusive < start) {
                return null
            }

            // A start at or past a known length cannot be satisfied.
            if (totalLength != null && totalLength > 0L && start >= totalLength) {
                return null
            }

            // With an unknown length the requested end is kept as is. With a known length it is
            // clamped, so bytes=0-9999 with total 1000 gives 0..999.
            val normalizedEndInclusive = if (totalLength != null && totalLength > 0L) {
                min(requestedEndInclusive, totalLength - 1L)
            } else {
                requestedEndInclusive
            }

            return HttpRange(
                start = start,
                endInclusive = normalizedEndInclusive
            )
        }
    }
}
