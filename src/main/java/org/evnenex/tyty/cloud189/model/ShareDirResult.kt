/*
 * Holds a share directory reply read from JSON by Gson: its status, expiry and listing.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * resCode is typed Any? so it accepts either a number or a string code.
 */
data class ShareDirResult(
    @SerializedName("res_code") val resCode: Any? = null,
    @SerializedName("res_message") val resMessage: String? = null,
    @SerializedName("expireTime") val expireTime: String? = null,
    @SerializedName("expireType") val expireType: Int = 0,
    @SerializedName("fileListAO") val fileListAO: FileListAO? = null
)
