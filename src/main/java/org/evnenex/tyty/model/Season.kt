package org.evnenex.tyty.model

/**
 * 剧集季 实体
 */
data class Season(
    val seasonNumber: Int,
    val seasonName: String,
    val episodes: List<Episode>
)
