package org.evnenex.tyty.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.MediaFavorite

/**
 * 将 AppState 映射为按 lastPlayedAtMillis 降序排序的 mediaFavorites 列表的 Flow。
 *
 * 每次 emit 都会生成一份新的排序后列表。
 */
internal class MediaFavoritesSortedFlow(
    private val flow: Flow<AppState>
) : Flow<List<MediaFavorite>> {
    override suspend fun collect(collector: FlowCollector<List<MediaFavorite>>) {
        // Sorting runs inside the collector, so every subscriber sorts again on each upstream
        // AppState.
        flow.collect(MediaFavoritesSortedCollector(collector))
    }
}
