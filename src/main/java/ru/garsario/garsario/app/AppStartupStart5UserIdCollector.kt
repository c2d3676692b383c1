package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class AppStartupStart5UserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // Same mapping as AppStartupStart4UserIdCollector: null when there is no user.
        collector.emit(value = value.user?.id)
    }
}
