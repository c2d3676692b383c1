/*
 * Mapping stage used by UploadsUserIdFlow: it emits exactly one user id, possibly null, for each
 * AuthState it receives.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class UploadsUserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // Same mapping as OwnershipUserIdCollector: null when there is no user.
        collector.emit(value = value.user?.id)
    }
}
