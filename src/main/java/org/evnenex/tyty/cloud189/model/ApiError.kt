/*
 * Gson-mapped error fields, all defaulting to null; resCode is typed Any so any JSON value fits.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("errorCode") val errorCode: String? = null,
    @SerializedName("errorMsg") val errorMsg: String? = null,
    @SerializedName("res_code") val resCode: Any? = null,
    @SerializedName("res_message") val resMessage: String? = null
)
