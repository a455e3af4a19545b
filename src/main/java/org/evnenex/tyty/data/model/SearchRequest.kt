/*
 * Keyword search request body; Gson writes cloudTypes under the JSON key cloud_types.
 */
package org.evnenex.tyty.data.model

import com.google.gson.annotations.SerializedName

data class SearchRequest(
    val kw: String,
    @SerializedName("cloud_types") val cloudTypes: List<String> = listOf("tianyi")
)
