/*
 * Presents a flow of string lists as a flow of sets, and reads nothing from the source until
 * someone collects it.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatListRepositorySpecialMapFlow(private val source: Flow<List<String>>) : Flow<Set<String>> {
    /**
     * Each collect starts a new collection of the source and wraps the caller's collector, so
     * every emitted list is deduplicated.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        source.collect(ChatListRepositorySpecialMapCollector(collector))
}
