/*
 * Sends each entry to openChat, together with the navigation controller and the shared openedChat
 * flag.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** Открыть чат по записи журнала. */
internal class OpenChatAction(
    private val nav: NavHostController,
    private val openedChat: MutableState<Boolean>,
) : (CallLogEntry) -> Unit {
    override fun invoke(entry: CallLogEntry) {
        openChat(nav, openedChat, entry)
    }
}
