/*
 * Maps each auth state from source to its user, emitting one value per state, including null.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel

/**
 * Проекция `user` из состояния авторизации ([source]), как `.map { it.user }`.
 */
internal class SpecialUserFlow(private val source: Flow<AuthState>) : Flow<UserModel?> {
  override suspend fun collect(collector: FlowCollector<UserModel?>) {
    // Each collect subscribes to source afresh, and repeated users are still emitted.
    source.collect { collector.emit(it.user) }
  }
}
