/*
 * Removes only the first media favorite whose id matches. If no id matches, the original state
 * object is returned as is.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState

internal class RemoveMediaFavoriteTransform(private val id: String) {
    suspend operator fun invoke(state: AppState): AppState {
        val idx = state.mediaFavoritesList.indexOfFirst { it.id == id }
        return if (idx >= 0) {
            state.toBuilder().removeMediaFavorites(idx).build()
        } else {
            state
        }
    }
}
