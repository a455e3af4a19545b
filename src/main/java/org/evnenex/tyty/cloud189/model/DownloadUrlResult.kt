/*
 * Gson-mapped response carrying a file download URL plus a result code and message.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

// ============= Download URL =============

data class DownloadUrlResult(
    @SerializedName("res_code")
    val resCode: Int = 0,
    @SerializedName("res_message")
    val resMessage: String? = null,
    @SerializedName("fileDownloadUrl")
    val fileDownloadUrl: String? = null
) {
    /**
     * Only res_code 0 counts as success, and 0 is the field's default when it is absent.
     */
    val isSuccess: Boolean get() = resCode == 0
}
