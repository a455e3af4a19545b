/*
 * Each collect call starts a fresh collection of the upstream AppState flow, with
 * WebDavAccountsCollector turning every state into its account list before it reaches the caller's
 * collector.
 */
package org.evnenex.tyty.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.WebDavAccount

/**
 * 将 AppState 映射为 webdavAccounts 列表的 Flow。
 *
 * 上游每发射一个 AppState，下游 collector 都会收到一次对应的列表。
 */
internal class WebDavAccountsFlow(
    private val flow: Flow<AppState>
) : Flow<List<WebDavAccount>> {
    override suspend fun collect(collector: FlowCollector<List<WebDavAccount>>) {
        flow.collect(WebDavAccountsCollector(collector))
    }
}
