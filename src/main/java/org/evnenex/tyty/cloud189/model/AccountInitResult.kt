/*
 * Pairs user info with a TYAccount; sessionRefreshed defaults to false.
 */
package org.evnenex.tyty.cloud189.model

import org.evnenex.tyty.proto.TYAccount

data class AccountInitResult(
    val userInfo: UserInfoResult,
    val account: TYAccount,
    val sessionRefreshed: Boolean = false
)
