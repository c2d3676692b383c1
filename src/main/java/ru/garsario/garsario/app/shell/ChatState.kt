/*
 * There are only two cases, so a when over ChatState is exhaustive without an else branch.
 */
package ru.garsario.garsario.app.shell

/** What the right pane shows, as the rail's taps see it: a chat thread or anything else. */
sealed interface ChatState {
    data class ChatThread(val chatId: String) : ChatState

    data object Other : ChatState
}
