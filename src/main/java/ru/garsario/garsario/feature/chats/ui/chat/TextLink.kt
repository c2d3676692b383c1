package ru.garsario.garsario.feature.chats.ui.chat

/** A clickable span of the message text — [start]/[end] are UTF-16 code
 *  units. */
data class TextLink(val start: Int, val end: Int, val url: String)
