/*
 * Swaps the stored WebDAV accounts for the given list. Because the list is cleared before adding,
 * an empty input removes every account.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.WebDavAccount

internal class ReplaceAllWebDavAccountsTransform(private val accounts: List<WebDavAccount>) {
    suspend operator fun invoke(state: AppState): AppState {
        return state.toBuilder()
            .clearWebdavAccounts()
            .addAllWebdavAccounts(accounts)
            .build()
    }
}
