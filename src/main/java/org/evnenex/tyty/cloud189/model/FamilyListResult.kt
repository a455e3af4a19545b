/*
 * Gson-mapped family list response holding an error code string and the returned family entries.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

data class FamilyListResult(
    @SerializedName("errorCode")
    val errorCode: String? = null,
    @SerializedName("familyInfoResp")
    val familyInfoResp: List<FamilyInfo>? = null
)
