/*
 * Turns each Unit emission of a flow into one repository.refresh() call in the collecting
 * coroutine.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector

internal class ChatListRefreshCollector(private val repository: ChatListRepository) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        repository.refresh()
    }
}
