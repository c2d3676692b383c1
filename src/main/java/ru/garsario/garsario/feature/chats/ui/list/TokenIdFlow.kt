package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.api.TokenStorage

/**
 * Each collect call wraps the upstream flow in a new UnsafeTransformCollector.
 */
internal class TokenIdFlow(private val flow: Flow<Any?>, private val tokens: TokenStorage) :
    Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(UnsafeTransformCollector(collector, tokens))
    }
}
