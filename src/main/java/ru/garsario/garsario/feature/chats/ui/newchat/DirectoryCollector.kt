/*
 * Passes only the directory list of each new-chat UI state to the downstream collector and drops
 * the other fields.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector

class DirectoryCollector(
    private val downstream: FlowCollector<List<UserPick>>,
) : FlowCollector<NewChatUiState> {
    override suspend fun emit(value: NewChatUiState) {
        downstream.emit(value.directory)
    }
}
