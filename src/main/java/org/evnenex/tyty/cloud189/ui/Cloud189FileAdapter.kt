package org.evnenex.tyty.cloud189.ui

import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.ui.FileRowAdapter
import org.evnenex.tyty.ui.LocalFileAdapter

/**
 * 天翼云文件列表（个人云、家庭云共用），行布局与本地文件列表相同
 */
class Cloud189FileAdapter(
    onItemClick: (FileItem) -> Unit,
    onLongClick: (FileItem) -> Unit = {},
    isFavorited: (FileItem) -> Boolean = { false }
) : FileRowAdapter<FileItem>(onItemClick, onLongClick, isFavorited) {

    override fun nameOf(item: FileItem): String = item.fileName
    override fun isFolder(item: FileItem): Boolean = item.isFolder
    override fun sizeOf(item: FileItem): Long = item.fileSize
    override fun modifiedOf(item: FileItem): String? = item.lastOpTime

    companion object {
        // 扩展名规则与本地文件列表一致；EpisodeParser 对所有来源都用这里的判断
        fun isVideoFile(fileName: String): Boolean = LocalFileAdapter.isVideoFile(fileName)

        fun isSubtitleFile(fileName: String): Boolean = LocalFileAdapter.isSubtitleFile(fileName)

        fun shouldShowFile(item: FileItem): Boolean {
            // Folders always pass so the user can browse into them.
            if (item.isFolder) return true
            return isVideoFile(item.fileName) || isSubtitleFile(item.fileName)
        }
    }
}
