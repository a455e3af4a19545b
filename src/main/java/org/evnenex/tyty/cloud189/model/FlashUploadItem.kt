/*
 * Describes one file by name, size, whole-file MD5 and slice MD5; every field is required and
 * non-null.
 */
package org.evnenex.tyty.cloud189.model

data class FlashUploadItem(
    val fileName: String,
    val fileSize: Long,
    val fileMd5: String,
    val sliceMd5: String
)
