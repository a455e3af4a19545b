/*
 * Returns a copy of the state with the given WebDAV account appended, with no limit or duplicate
 * check.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.WebDavAccount

internal class AddWebDavAccountTransform(private val account: WebDavAccount) {
    suspend operator fun invoke(state: AppState): AppState {
        return state.toBuilder().addWebdavAccounts(account).build()
    }
}
