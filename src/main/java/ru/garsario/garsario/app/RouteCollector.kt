/*
 * Collects route values: null is skipped; any other value is opened through the graph's navigation
 * requests, then ChannelLinkInbox's pending value is cleared.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.channels.ChannelLinkInbox

internal class RouteCollector : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        if (value == null) return
        Xion.graph.navRequests().open(value)
        ChannelLinkInbox.pending.value = null
    }
}
