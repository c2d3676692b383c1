/*
 * Collects shortcut events and sets the global search flag to true on SearchChats. Every other
 * shortcut is ignored, and nothing here resets the flag to false.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.shell.Shortcut

internal class ShortcutCollector(private val globalSearch: MutableState<Boolean>) :
    FlowCollector<Shortcut> {
    override suspend fun emit(value: Shortcut) {
        if (value == Shortcut.SearchChats) globalSearch.value = true
    }
}
