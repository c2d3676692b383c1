/*
 * Turns sets of invalidated quote ids into bare signals. Each collect starts its own collection of
 * source, and every emit waits for the collector.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Drops the ids, so collectors must reload everything; an empty set still produces a signal.
 */
internal class QuoteInvalidationsFlow(
    private val source: Flow<Set<String>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Every emitted set of invalidated ids becomes a single Unit signal.
        source.collect { collector.emit(Unit) }
    }
}
