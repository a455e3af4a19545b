/*
 * Swaps in the given account for the first stored account with the same id; if none matches, no
 * account is added and an equivalent state is rebuilt and returned.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.TYAccount

internal class UpdateTYAccountTransform(
    private val updatedAccount: TYAccount
) : suspend (AppState) -> AppState {

    override suspend fun invoke(state: AppState): AppState {
        val builder = state.toBuilder()
        val index = builder.tyAccountsList.indexOfFirst { it.id == updatedAccount.id }
        if (index >= 0) {
            builder.setTyAccounts(index, updatedAccount)
        }
        return builder.build()
    }
}
