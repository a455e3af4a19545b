/*
 * One TMDB match carrying a poster path and overview text, both nullable and null by default.
 */
package org.evnenex.tyty.data.model

import com.google.gson.annotations.SerializedName

data class TmdbSearchResult(
    @SerializedName("poster_path") val posterPath: String? = null,
    val overview: String? = null
)
