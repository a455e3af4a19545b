/*
 * Stores the head and tail skip durations in milliseconds on the first media favorite with a
 * matching id, replacing it in place within the list.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState

internal class UpdateMediaFavoriteSkipSettingsTransform(
    private val skipHeadMs: Long,
    private val skipTailMs: Long,
    private val id: String
) : suspend (AppState) -> AppState {

    override suspend fun invoke(state: AppState): AppState {
        val mediaFavoritesList = state.mediaFavoritesList
        val index = mediaFavoritesList.indexOfFirst { it.id == id }
        // A missing id leaves the state exactly as received.
        if (index < 0) return state
        val favorite = mediaFavoritesList[index].toBuilder()
            .setSkipHeadMs(skipHeadMs)
            .setSkipTailMs(skipTailMs)
            .build()
        return state.toBuilder().setMediaFavorites(index, favorite).build()
    }
}
