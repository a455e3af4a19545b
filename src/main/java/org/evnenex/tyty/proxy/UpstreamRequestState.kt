package org.evnenex.tyty.proxy

/**
 * 上游请求快照。
 *
 * 把 `url + headers` 作为一个整体交给发包层，请求阶段只读取这一份快照。
 */
data class UpstreamRequestState(
    val url: String,
    val headers: Map<String, String>,
    val updatedAtMs: Long,
    val hasDownloadUrlSnapshot: Boolean,
)
