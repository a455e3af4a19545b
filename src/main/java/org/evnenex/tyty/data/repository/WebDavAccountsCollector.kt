/*
 * Passes the webdav accounts list of each received AppState to the wrapped collector, with no
 * sorting or filtering.
 */
package org.evnenex.tyty.data.repository

import kotlinx.coroutines.flow.FlowCollector

import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.WebDavAccount

internal class WebDavAccountsCollector(
    private val collector: FlowCollector<List<WebDavAccount>>
) : FlowCollector<AppState> {

    override suspend fun emit(value: AppState) {
        collector.emit(value.webdavAccountsList)
    }
}
