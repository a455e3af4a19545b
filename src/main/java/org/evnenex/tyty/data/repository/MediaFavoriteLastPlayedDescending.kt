/*
 * Orders favorites by lastPlayedAtMillis from newest to oldest by passing the arguments to
 * compareValues in swapped order.
 */
package org.evnenex.tyty.data.repository

import kotlin.comparisons.compareValues

import org.evnenex.tyty.proto.MediaFavorite

/** 按最近播放时间降序排列。 */
internal class MediaFavoriteLastPlayedDescending : Comparator<MediaFavorite> {
    override fun compare(a: MediaFavorite, b: MediaFavorite): Int =
        compareValues(b.lastPlayedAtMillis, a.lastPlayedAtMillis)
}
