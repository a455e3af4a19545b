/*
 * Carries the user-info JSON reply, each property bound by Gson to its SerializedName key.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * resCode starts at -1, so a reply without res_code is not mistaken for code 0.
 */
data class UserInfoResult(
    @SerializedName("res_code")
    val resCode: Int = -1,

    @SerializedName("errorCode")
    val errorCode: String? = null,

    @SerializedName("errorMsg")
    val errorMsg: String? = null,

    /**
     * 账户名
     */
    @SerializedName("domainSpaceAccount")
    val domainSpaceAccount: String? = null,

    /**
     * 昵称
     */
    @SerializedName("nickname")
    val nickname: String? = null
)
