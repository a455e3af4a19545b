package org.evnenex.tyty.model

import org.evnenex.tyty.cloud189.model.FileItem

/**
 * 剧集 实体
 */
data class Episode(
    val episodeNumber: Int,
    val displayName: String,
    val fileItem: FileItem,
    /** 关联的字幕文件列表 */
    val subtitleFileItems: List<FileItem> = emptyList()
)
