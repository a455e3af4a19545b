/*
 * Gson-mapped listing with a count and separate file and folder lists; count becomes 0 and the
 * lists null when missing from the JSON.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

data class FileListAO(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("fileList") val fileList: List<RawFileItem>? = null,
    @SerializedName("folderList") val folderList: List<RawFolderItem>? = null
)
