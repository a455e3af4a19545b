/*
 * TMDB search reply, with the total count defaulting to zero and the results to null when not set.
 */
package org.evnenex.tyty.data.model

import com.google.gson.annotations.SerializedName

data class TmdbSearchResponse(
    @SerializedName("total_results") val totalResults: Int = 0,
    val results: List<TmdbSearchResult>? = null
)
