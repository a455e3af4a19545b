/*
 * Replaces the whole TY account list with the given list in its order. Because the list is cleared
 * first, an empty input leaves no accounts.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.TYAccount

internal class ReplaceAllTyAccountsTransform(private val accounts: List<TYAccount>) {
    suspend operator fun invoke(state: AppState): AppState {
        return state.toBuilder()
            .clearTyAccounts()
            .addAllTyAccounts(accounts)
            .build()
    }
}
