/*
 * Search reply with a status code, a message and a nullable data payload.
 */
package org.evnenex.tyty.data.model

data class SearchResponse(
    val code: Int,
    val message: String,
    val data: SearchData?
)
