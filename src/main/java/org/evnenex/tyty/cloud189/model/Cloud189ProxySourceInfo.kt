/*
 * Pairs a file's refresh identifiers with its current download URL snapshot.
 */
package org.evnenex.tyty.cloud189.model

data class Cloud189ProxySourceInfo(
    val refreshContext: Cloud189RefreshContext,
    val downloadUrlSnapshot: Cloud189DownloadUrlSnapshot
)
