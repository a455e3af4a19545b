/*
 * Holds one file or folder entry: IDs, name, size, an optional checksum and timestamps, and type
 * flags; fileCount is zero unless given.
 */
package org.evnenex.tyty.cloud189.model

data class FileItem(
    val fileId: String,
    val parentId: String,
    val fileName: String,
    val fileSize: Long,
    val fileMd5: String?,
    val lastOpTime: String?,
    val createTime: String?,
    val mediaType: Int,
    val isFolder: Boolean,
    val rev: String?,
    val starLabel: Int,
    val icon: Any?,
    val fileCount: Int = 0
)
