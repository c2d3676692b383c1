/*
 * Copies locally known names onto directory picks: each pick's localName is looked up by its id,
 * and ids absent from the map get null.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DirectoryPicksCollector(
    private val viewModel: NewChatViewModel,
) : FlowCollector<Map<String, String>> {
    override suspend fun emit(local: Map<String, String>) {
        // Only the directory list is replaced; the other state fields are carried over by copy.
        viewModel._state.update { s ->
            s.copy(
                directory =
                    s.directory.map { p ->
                        p.copy(localName = local[p.id])
                    },
            )
        }
    }
}
