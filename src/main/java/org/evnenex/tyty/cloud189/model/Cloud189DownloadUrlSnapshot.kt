/*
 * Holds the download URL and final URL with millisecond timestamps; final expiry may be null.
 */
package org.evnenex.tyty.cloud189.model

data class Cloud189DownloadUrlSnapshot(
    val fileDownloadUrl: String,
    val fileDownloadUrlObtainedAtMs: Long,
    val fileDownloadUrlExpiresAtMs: Long,
    val finalUrl: String,
    val finalUrlResolvedAtMs: Long,
    val finalUrlExpiresAtMs: Long?
)
