/*
 * Holds one folder entry read from JSON by Gson, like the file entry but with fileListSize,
 * fileCount and fileCata in place of size, md5 and mediaType.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * Missing keys fall back to null or 0 through the defaults.
 */
data class RawFolderItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("parentId") val parentId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("fileListSize") val fileListSize: Long = 0,
    @SerializedName("lastOpTime") val lastOpTime: String? = null,
    @SerializedName("createDate") val createDate: String? = null,
    @SerializedName("fileCount") val fileCount: Int = 0,
    @SerializedName("rev") val rev: String? = null,
    @SerializedName("starLabel") val starLabel: Int = 0,
    @SerializedName("icon") val icon: Any? = null,
    @SerializedName("fileCata") val fileCata: Int = 0
)
