/*
 * Gson-mapped listing reply holding an error code, the nested listing and a revision string; each
 * is null when missing from the JSON.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

data class FileListResponse(
    @SerializedName("errorCode") val errorCode: String? = null,
    @SerializedName("fileListAO") val fileListAO: FileListAO? = null,
    @SerializedName("lastRev") val lastRev: String? = null
)
