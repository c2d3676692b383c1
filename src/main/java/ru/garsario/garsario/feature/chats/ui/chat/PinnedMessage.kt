package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * A pinned entry as shown in the pinned bar. [pinnedById]/[pinnedByName]
 * identify who pinned this message (null when unknown). Active while
 * [pinnedUntil] is null (forever) or in the future.
 */
data class PinnedMessage(
    val message: ChatMessage,
    val pinnedAt: Instant,
    val pinnedUntil: Instant?,
    val pinnedById: String? = null,
    val pinnedByName: String? = null,
) {
    /** Id of the pinned message. */
    val id: String get() = message.id

    /** True while this pin is still live at [now] (null until = forever). */
    fun aliveAt(now: Instant): Boolean = pinnedUntil?.isAfter(now) ?: true
}
