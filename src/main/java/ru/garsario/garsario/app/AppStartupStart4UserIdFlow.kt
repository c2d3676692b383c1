package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class AppStartupStart4UserIdFlow(
    private val source: Flow<AuthState>,
) : Flow<String?> {
    /**
     * Each collect subscribes to source anew, mapping every AuthState to a user id.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AppStartupStart4UserIdCollector(collector))
    }
}
