package ru.garsario.garsario.feature.chats.ui.media.editor

/** Свободная линия (перо). */
data class StrokeOverlay(
    override val id: Long,
    val points: List<NPoint>,
    val color: Long,
    val width: Float,
) : Overlay
