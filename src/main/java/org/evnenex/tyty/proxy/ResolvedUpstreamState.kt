/*
 * Value holding a URL, its headers and a millisecond update time.
 */
package org.evnenex.tyty.proxy

data class ResolvedUpstreamState(
    val url: String,
    val headers: Map<String, String>,
    val updatedAtMs: Long
)
