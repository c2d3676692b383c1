package ru.garsario.garsario.feature.chats.ui.media.animation

/**
 * Intrinsic size and per-frame delays of an animation.
 */
data class ChatAnimationInfo(
    val width: Int,
    val height: Int,
    val delaysMs: List<Int>,
    val gif: Boolean,
)
