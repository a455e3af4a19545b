/*
 * One search hit holding a note, a link URL and a password, all non-null strings.
 */
package org.evnenex.tyty.data.model

data class SearchResultItem(
    val note: String,
    val url: String,
    val password: String
)
