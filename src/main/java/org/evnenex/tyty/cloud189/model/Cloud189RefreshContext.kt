/*
 * Identifies which account's file to refetch, optionally within a family or share.
 */
package org.evnenex.tyty.cloud189.model

data class Cloud189RefreshContext(
    val accountId: String,
    val fileId: String,
    val familyId: String? = null,
    val shareId: Long? = null
)
