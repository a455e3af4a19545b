/*
 * Returns a copy of the app state with the WebDAV account of the same id replaced in place; an
 * unknown id leaves the list unchanged.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.WebDavAccount

internal fun updateWebDavAccount(
    state: AppState,
    updatedAccount: WebDavAccount
): AppState {
    val builder = state.toBuilder()
    val index = builder.webdavAccountsList.indexOfFirst { it.id == updatedAccount.id }
    if (index >= 0) {
        builder.setWebdavAccounts(index, updatedAccount)
    }
    return builder.build()
}
