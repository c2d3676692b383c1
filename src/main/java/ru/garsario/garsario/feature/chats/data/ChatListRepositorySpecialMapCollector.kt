/*
 * Wraps a downstream set collector so that each list it receives is passed on as a set.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector

internal class ChatListRepositorySpecialMapCollector<T>(
    private val downstream: FlowCollector<Set<T>>,
) : FlowCollector<List<T>> {
    /**
     * Duplicates are dropped in first-seen order, so [a, a, b] arrives downstream as {a, b}.
     */
    override suspend fun emit(value: List<T>) = downstream.emit(value.toSet())
}
