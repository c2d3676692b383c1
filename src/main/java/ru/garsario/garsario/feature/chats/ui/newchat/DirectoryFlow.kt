/*
 * Presents a UI-state flow as a flow of directory lists, and every collect starts a fresh
 * collection of the upstream.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DirectoryFlow(
    private val upstream: Flow<NewChatUiState>,
) : Flow<List<UserPick>> {
    override suspend fun collect(collector: FlowCollector<List<UserPick>>) {
        upstream.collect(DirectoryCollector(collector))
    }
}
