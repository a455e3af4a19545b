/*
 * Forwards each received AppState downstream as its media favorites sorted by lastPlayedAtMillis,
 * newest first; the sort is stable, so equal timestamps keep their stored order.
 */
package org.evnenex.tyty.data.repository

import kotlinx.coroutines.flow.FlowCollector

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.MediaFavorite

internal class MediaFavoritesSortedCollector(
    private val collector: FlowCollector<List<MediaFavorite>>
) : FlowCollector<AppState> {

    override suspend fun emit(value: AppState) {
        collector.emit(value.mediaFavoritesList.sortedByDescending { it.lastPlayedAtMillis })
    }
}
