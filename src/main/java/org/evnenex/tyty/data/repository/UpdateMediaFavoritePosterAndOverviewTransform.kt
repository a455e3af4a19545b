/*
 * Sets the poster and overview on the first media favorite whose id matches, rebuilding the state
 * with that entry at its existing index.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState

internal class UpdateMediaFavoritePosterAndOverviewTransform(
    private val poster: String,
    private val overview: String,
    private val id: String
) : suspend (AppState) -> AppState {

    override suspend fun invoke(state: AppState): AppState {
        val mediaFavoritesList = state.mediaFavoritesList
        val index = mediaFavoritesList.indexOfFirst { it.id == id }
        // An id absent from the list makes this a no-op that returns the same state.
        if (index < 0) return state
        val favorite = mediaFavoritesList[index].toBuilder()
            .setPoster(poster)
            .setOverview(overview)
            .build()
        return state.toBuilder().setMediaFavorites(index, favorite).build()
    }
}
