/*
 * Sealed set of events for the chat info UI, so a `when` over them can cover every case without an
 * `else` branch.
 */
package ru.garsario.garsario.feature.chats.ui.info

import java.io.File

sealed interface ChatInfoEvent {
    data class Snack(val text: String) : ChatInfoEvent
    /**
     * The route is typed as `Any`, so a receiver must check its type before using it.
     */
    data class Open(val route: Any) : ChatInfoEvent
    data class LeftGroup(val chatId: String) : ChatInfoEvent
    /**
     * Просит экран поделиться файлом [file]; [title] — заголовок.
     */
    data class ShareFile(val file: File, val title: String) : ChatInfoEvent
}
