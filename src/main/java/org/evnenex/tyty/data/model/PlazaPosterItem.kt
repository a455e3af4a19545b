/*
 * Turns a PlazaShareItem into non-null display fields and rebuilds the poster as a w342 TMDB image
 * URL from the last segment of its path. Any missing value becomes an empty string.
 */
package org.evnenex.tyty.data.model

/**
 * 广场海报项
 */
data class PlazaPosterItem(
    val title: String,
    val shareCode: String,
    val password: String,
    val posterUrl: String,
    val overview: String
) {
    companion object {
        private const val POSTER_BASE_URL = "https://image.tmdb.org/t/p/w342/"

        /** 从 PlazaShareItem 转换 */
        fun fromShareItem(item: PlazaShareItem): PlazaPosterItem = PlazaPosterItem(
            title = item.cleanTitle ?: "",
            shareCode = item.shareCode ?: "",
            password = item.password ?: "",
            posterUrl = item.posterUrl?.substringAfterLast("/")?.let {
                // For example, "/abc.jpg" gives POSTER_BASE_URL + "abc.jpg", while a path ending
                // in "/" gives "".
                if (it.isNotEmpty()) POSTER_BASE_URL + it else ""
            } ?: "",
            overview = item.mediaInfo?.plot ?: ""
        )

    }
}
