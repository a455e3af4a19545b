/*
 * Drops the first TY account whose id matches. If no id matches, the state is returned unchanged
 * rather than rebuilt.
 */
package org.evnenex.tyty.data.repository

import org.evnenex.tyty.proto.AppState

internal class RemoveTyAccountTransform(private val id: String) {
    suspend operator fun invoke(state: AppState): AppState {
        val idx = state.tyAccountsList.indexOfFirst { it.id == id }
        return if (idx >= 0) {
            state.toBuilder().removeTyAccounts(idx).build()
        } else {
            state
        }
    }
}
