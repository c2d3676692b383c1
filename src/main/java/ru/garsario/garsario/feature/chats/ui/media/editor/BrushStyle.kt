package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Параметры кисти: цвет и толщина в dp.
 */
data class BrushStyle(
    val color: Long,
    val widthDp: Float,
)
