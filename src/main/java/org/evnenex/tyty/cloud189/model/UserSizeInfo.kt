/*
 * Carries the storage-size JSON reply, with Gson binding each property to its SerializedName key.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * resCode starts at -1 without res_code; cloud and family capacity nest as CapacityInfo objects,
 * null when absent.
 */
data class UserSizeInfo(
    @SerializedName("res_code")
    val resCode: Int = -1,

    @SerializedName("errorCode")
    val errorCode: String? = null,

    @SerializedName("errorMsg")
    val errorMsg: String? = null,

    /**
     * 总空间大小
     */
    @SerializedName("totalSize")
    val totalSize: Long = 0,

    @SerializedName("cloudCapacityInfo")
    val cloudCapacityInfo: CapacityInfo? = null,

    @SerializedName("familyCapacityInfo")
    val familyCapacityInfo: CapacityInfo? = null
)
