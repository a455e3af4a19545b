/*
 * Maps WebDavFileItem fields onto FileRowAdapter's accessors, which do the row drawing. The
 * companion decides which listing entries are shown, reusing LocalFileAdapter's extension checks.
 */
package org.evnenex.tyty.webdav.ui

import org.evnenex.tyty.ui.FileRowAdapter
import org.evnenex.tyty.ui.LocalFileAdapter
import org.evnenex.tyty.webdav.model.WebDavFileItem

/**
 * WebDAV 文件列表适配器
 */
class WebDavFileAdapter(
    onItemClick: (WebDavFileItem) -> Unit,
    onItemLongClick: (WebDavFileItem) -> Unit = {},
    isFolderFavorited: (WebDavFileItem) -> Boolean = { false }
) : FileRowAdapter<WebDavFileItem>(onItemClick, onItemLongClick, isFolderFavorited) {

    override fun nameOf(item: WebDavFileItem): String = item.name
    override fun isFolder(item: WebDavFileItem): Boolean = item.isFolder
    override fun sizeOf(item: WebDavFileItem): Long = item.size
    // Null when the item has no modification time.
    override fun modifiedOf(item: WebDavFileItem): String? = item.lastModified

    companion object {
        // 扩展名规则与本地文件列表一致
        fun isVideoFile(fileName: String): Boolean = LocalFileAdapter.isVideoFile(fileName)

        fun isSubtitleFile(fileName: String): Boolean = LocalFileAdapter.isSubtitleFile(fileName)

        /**
         * A folder is always shown. A file is shown only if LocalFileAdapter's rules take its name
         * as video or subtitle.
         */
        fun shouldShowFile(item: WebDavFileItem): Boolean {
            // 文件夹总是显示，便于继续浏览
            if (item.isFolder) return true
            return isVideoFile(item.name) || isSubtitleFile(item.name)
        }
    }
}
