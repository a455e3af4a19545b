/*
 * Gson-mapped batch task id and status; status defaults to 0.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

data class BatchTaskResult(
    @SerializedName("taskId") val taskId: String? = null,
    @SerializedName("taskStatus") val taskStatus: Int = 0
)
