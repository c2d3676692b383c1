/*
 * Maps each authentication state to the current user's id. It emits null when no user is present
 * and emits once per upstream state, including repeated values.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

/** Поток идентификатора текущего пользователя из состояния авторизации. */
class FeedRepositorySpecialMap(private val upstream: Flow<AuthState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) = upstream.collect { collector.emit(it.user?.id) }
}
