/*
 * Gson-mapped used and total storage sizes, each defaulting to 0L.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

data class CapacityInfo(
    @SerializedName("usedSize") val usedSize: Long = 0L,
    @SerializedName("totalSize") val totalSize: Long = 0L
)
