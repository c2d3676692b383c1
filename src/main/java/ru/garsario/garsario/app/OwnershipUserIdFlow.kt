/*
 * Cold flow of user ids built from an AuthState flow. Nothing happens until it is collected, and
 * each value passes through OwnershipUserIdCollector before reaching the caller.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class OwnershipUserIdFlow(
    private val source: Flow<AuthState>,
) : Flow<String?> {
    /**
     * Each collect subscribes to source anew, mapping every AuthState to a user id.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(OwnershipUserIdCollector(collector))
    }
}
