/*
 * Holds one file entry read from JSON by Gson, with each property bound to the key named in its
 * annotation.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so a missing key leaves null or 0, and icon, typed Any?, takes
 * whatever JSON shape arrives.
 */
data class RawFileItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("parentId") val parentId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("size") val size: Long = 0,
    @SerializedName("md5") val md5: String? = null,
    @SerializedName("lastOpTime") val lastOpTime: String? = null,
    @SerializedName("createDate") val createDate: String? = null,
    @SerializedName("mediaType") val mediaType: Int = 0,
    @SerializedName("rev") val rev: String? = null,
    @SerializedName("starLabel") val starLabel: Int = 0,
    @SerializedName("icon") val icon: Any? = null
)
