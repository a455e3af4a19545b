package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

// ============= Family List (家庭云) =============

data class FamilyInfo(
    @SerializedName("familyId")
    val familyId: String? = null,
    @SerializedName("remarkName")
    val remarkName: String? = null,
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("userRole")
    val userRole: Int = 0
)
