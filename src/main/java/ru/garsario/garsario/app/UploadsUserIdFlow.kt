/*
 * Internal cold flow that turns AuthState values into user ids. It has the same shape as
 * OwnershipUserIdFlow but keeps its own collector type.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class UploadsUserIdFlow(
    private val source: Flow<AuthState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect re-collects source through a fresh UploadsUserIdCollector.
        source.collect(UploadsUserIdCollector(collector))
    }
}
