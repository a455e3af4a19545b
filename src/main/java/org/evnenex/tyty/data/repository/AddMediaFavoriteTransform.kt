/*
 * Builds a new AppState with one more media favorite, throwing IllegalStateException when the list
 * is full or when an existing favorite already points at the same source. The instance holds the
 * candidate favorite and is invoked like a function on a state. It returns a rebuilt copy and does
 * not modify the input state.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.MediaFavorite

internal class AddMediaFavoriteTransform(
    private val favorite: MediaFavorite
) {

    suspend operator fun invoke(state: AppState): AppState {
        // The size check runs before the duplicate check, so a list already holding MAX_FAVORITES
        // favorites throws "limit" even for a duplicate. The list never grows past MAX_FAVORITES.
        if (state.mediaFavoritesList.size >= AppStateRepository.MAX_FAVORITES) {
            throw IllegalStateException("limit")
        }
        // Whether a favorite is a duplicate depends on which source case the candidate sets. Local
        // compares directoryPath and webdav compares webdavPath. The TY cases compare account and
        // folder ids, and the family case also compares familyId. Share compares shareCode. A
        // candidate with none of these cases set never counts as a duplicate, and ids are not
        // compared.
        val duplicate = state.mediaFavoritesList.any { current ->
            when {
                favorite.hasLocal() ->
                    current.hasLocal() &&
                            current.local.directoryPath == favorite.local.directoryPath

                favorite.hasWebdav() ->
                    current.hasWebdav() &&
                            current.webdav.webdavPath == favorite.webdav.webdavPath

                favorite.hasTyPersonal() ->
                    current.hasTyPersonal() &&
                            current.tyPersonal.accountId == favorite.tyPersonal.accountId &&
                            current.tyPersonal.folderId == favorite.tyPersonal.folderId

                favorite.hasTyFamily() ->
                    current.hasTyFamily() &&
                            current.tyFamily.accountId == favorite.tyFamily.accountId &&
                            current.tyFamily.folderId == favorite.tyFamily.folderId &&
                            current.tyFamily.familyId == favorite.tyFamily.familyId

                favorite.hasTyShare() ->
                    current.hasTyShare() &&
                            current.tyShare.shareCode == favorite.tyShare.shareCode

                else -> false
            }
        }
        if (duplicate) {
            throw IllegalStateException("duplicate")
        }

        return state.toBuilder()
            .addMediaFavorites(favorite)
            .build()
    }
}
