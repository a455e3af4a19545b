/*
 * Adapts a collector of account lists so it can receive AppState values. It forwards each state's
 * tyAccountsList downstream on every emission, even when the list has not changed.
 */
package org.evnenex.tyty.data.repository

import kotlinx.coroutines.flow.FlowCollector

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.TYAccount

internal class TyAccountsCollector(
    private val downstream: FlowCollector<List<TYAccount>>
) : FlowCollector<AppState> {
    override suspend fun emit(value: AppState) {
        downstream.emit(value.tyAccountsList)
    }
}
