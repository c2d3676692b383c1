package ru.garsario.garsario.feature.chats.ui.media.editor

/** Текстовый стикер / одиночный эмодзи. */
data class StickerOverlay(
    override val id: Long,
    val text: String,
    val color: Long,
    val center: NPoint,
    val size: Float,
    val rotation: Float = 0f,
    val emoji: Boolean = false,
) : Overlay
