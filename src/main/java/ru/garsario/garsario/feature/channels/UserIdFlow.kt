/*
 * Turns an auth state flow into a flow of user ids by feeding the source through a
 * UserIdCollector.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

// Кастом: слушает состояние авторизации
private class UserIdFlow(private val source: Flow<AuthState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call collects the source again, with a new UserIdCollector wrapping the
        // caller's collector.
        return source.collect(UserIdCollector(collector))
    }
}
