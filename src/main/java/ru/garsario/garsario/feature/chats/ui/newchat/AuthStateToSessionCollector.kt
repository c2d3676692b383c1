/*
 * Turns each auth state into a pair of the model's session epoch, read when the state arrives, and
 * the user id, or null without a user.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class AuthStateToSessionCollector(
    private val downstream: FlowCollector<Pair<Long, String?>>,
    private val model: NewChatViewModel,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        downstream.emit(model.tokens.sessionEpoch to value.user?.id)
    }
}
