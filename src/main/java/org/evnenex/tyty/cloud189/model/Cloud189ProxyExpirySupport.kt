/*
 * Derives epoch-millisecond expiry times for download URLs, either from a fixed five-minute
 * lifetime or from a resolved URL's query, and tests them against a refresh lead time.
 */
package org.evnenex.tyty.cloud189.model

import android.net.Uri

object Cloud189ProxyExpirySupport {
    const val FILE_DOWNLOAD_URL_TTL_MS = 5 * 60 * 1000L
    const val DEFAULT_REFRESH_LEAD_TIME_MS = 60_000L

    fun computeFileDownloadUrlExpiresAtMs(obtainedAtMs: Long): Long =
        obtainedAtMs + FILE_DOWNLOAD_URL_TTL_MS

    /**
     * Returns null when no usable parameter exists; an Expires value that is present but does not
     * parse also yields null, without trying X-Amz-Expires.
     */
    fun parseFinalUrlExpiresAtMs(finalUrl: String, resolvedAtMs: Long): Long? {
        val uri = Uri.parse(finalUrl)
        // "Expires" is an absolute epoch time in seconds
        (uri.getQueryParameter("Expires") ?: uri.getQueryParameter("expires"))?.let { explicitExpires ->
            return explicitExpires.trim().toLongOrNull()?.takeIf { it > 0L }?.times(1000L)
        }

        // "X-Amz-Expires" is a lifetime in seconds, relative to when the URL was resolved
        return uri.getQueryParameter("X-Amz-Expires")
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.let { seconds -> resolvedAtMs + seconds * 1000L }
    }

    fun isExpiringSoon(
        expiresAtMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
        leadTimeMs: Long = DEFAULT_REFRESH_LEAD_TIME_MS
    ): Boolean {
        if (expiresAtMs == null) return false
        // For example, with expiry 100000, now 50000 and lead 60000, the gap 50000 is at most
        // 60000, so the result is true.
        return expiresAtMs - nowMs <= leadTimeMs
    }
}
