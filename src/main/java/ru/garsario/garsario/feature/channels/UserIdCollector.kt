/*
 * Maps each auth state to its user's id and forwards it, sending null when no user is set.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

// Кастом: вычитывает user.id
internal class UserIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        return downstream.emit(value.user?.id)
    }
}
