/*
 * Narrows an AuthState flow to its user, which may be null, by collecting the source through
 * UserModelFlowCollector; each new collection collects the source again.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel

internal class UserModelFlow(
    private val source: Flow<AuthState>,
) : Flow<UserModel?> {
    override suspend fun collect(collector: FlowCollector<UserModel?>) {
        source.collect(UserModelFlowCollector(collector))
    }
}
