/*
 * Carries a share's JSON reply, each property bound by Gson to its SerializedName key.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * resCode is Any? so res_code may arrive as either a number or a string; isFolder, expireType and
 * fileSize fall back to false or zero.
 */
data class ShareInfoResult(
    @SerializedName("res_code") val resCode: Any? = null,
    @SerializedName("res_message") val resMessage: String? = null,
    @SerializedName("shareId") val shareId: Long? = null,
    @SerializedName("shareMode") val shareMode: Int? = null,
    @SerializedName("fileId") val fileId: String? = null,
    @SerializedName("fileName") val fileName: String? = null,
    @SerializedName("isFolder") val isFolder: Boolean = false,
    @SerializedName("expireTime") val expireTime: String? = null,
    @SerializedName("expireType") val expireType: Int = 0,
    /**
     * NULL为无提取码，1/2为有提取码
     */
    @SerializedName("needAccessCode") val needAccessCode: Int? = null,
    @SerializedName("fileSize") val fileSize: Long = 0,
)
