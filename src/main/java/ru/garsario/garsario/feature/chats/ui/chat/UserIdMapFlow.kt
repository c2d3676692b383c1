/*
 * The flow turns each upstream user into its id, and a null user gives null; each collection
 * collects the upstream again.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.UserModel

private class UserIdMapFlow(
    private val upstream: Flow<UserModel?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The id is emitted inside the upstream collector, so emissions stay in upstream order and
        // context.
        upstream.collect { user ->
            collector.emit(user?.id)
        }
    }
}
