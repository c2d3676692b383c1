/*
 * Holds the colours a chat bubble draws with, split between the user's own messages and others',
 * plus read, failed and tick colours.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Marked immutable so Compose may skip recomposing a bubble when it gets an equal palette.
 */
@Immutable
data class BubbleColors(
    val mineBackground: Color,
    val mineText: Color,
    val mineMeta: Color,
    val mineAccent: Color,
    val read: Color,
    val failed: Color,
    val otherBackground: Color,
    val otherText: Color,
    val otherMeta: Color,
    val otherBorder: Color,
    val otherAccent: Color,
    // Tick colours; default to the read and meta colours.
    val otherRead: Color = read,
    val mineTick: Color = mineMeta,
)
