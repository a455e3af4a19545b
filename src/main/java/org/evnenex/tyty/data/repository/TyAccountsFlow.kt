/*
 * Exposes the TY account list of an AppState flow. Each collect wraps the caller's collector in
 * TyAccountsCollector, so every upstream state becomes one emitted list.
 */
package org.evnenex.tyty.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.TYAccount

class TyAccountsFlow(private val upstream: Flow<AppState>) : Flow<List<TYAccount>> {
    override suspend fun collect(collector: FlowCollector<List<TYAccount>>) {
        upstream.collect(TyAccountsCollector(collector))
    }
}
