/*
 * Holds the same three fields as SearchResultItem, declared in url, password, note order.
 */
package org.evnenex.tyty.data.model

data class SearchResultRaw(
    val url: String,
    val password: String,
    val note: String
)
