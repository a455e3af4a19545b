/*
 * Deletes only the first WebDAV account whose id matches, so later entries with the same id stay.
 * If nothing matches, the original state is returned.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState

internal class RemoveWebDavAccountTransform(private val id: String) {
    suspend operator fun invoke(state: AppState): AppState {
        val idx = state.webdavAccountsList.indexOfFirst { it.id == id }
        return if (idx >= 0) {
            state.toBuilder().removeWebdavAccounts(idx).build()
        } else {
            state
        }
    }
}
