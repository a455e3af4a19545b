/*
 * Replaces the record and last-played time of the first media favorite whose id matches, keeping
 * that entry at the same list index and leaving the rest of the state as it was.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState

internal class UpdateMediaFavoritePlayRecordTransform(
    private val record: String,
    private val lastPlayedAtMillis: Long,
    private val id: String
) : suspend (AppState) -> AppState {

    override suspend fun invoke(state: AppState): AppState {
        val mediaFavoritesList = state.mediaFavoritesList
        val index = mediaFavoritesList.indexOfFirst { it.id == id }
        // With no match, the original state instance is returned unchanged.
        if (index < 0) return state
        val favorite = mediaFavoritesList[index].toBuilder()
            .setRecord(record)
            .setLastPlayedAtMillis(lastPlayedAtMillis)
            .build()
        return state.toBuilder().setMediaFavorites(index, favorite).build()
    }
}
