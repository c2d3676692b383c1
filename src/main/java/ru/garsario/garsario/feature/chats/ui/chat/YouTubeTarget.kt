/*
 * Identifies one playing video by owner, chat, message and video id; equality includes expanded,
 * so callers compare with expanded reset.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class YouTubeTarget(
    val owner: Any,
    val chatId: String,
    val messageId: String,
    val videoId: String,
    val expanded: Boolean = false,
) {
    /**
     * This keeps chat, message and video ids out of logs. Equality still compares every field.
     */
    override fun toString(): String = "YouTubeTarget(redacted)"
}
