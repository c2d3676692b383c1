package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.ui.graphics.Color

/** Цвет для оценки звена. */
fun LinkGrade.color(): Color = when (this) {
    LinkGrade.Good -> LinkColors.Good
    LinkGrade.Weak -> LinkColors.Weak
    LinkGrade.Broken -> LinkColors.Broken
    LinkGrade.Ringing -> LinkColors.Ringing
    LinkGrade.Unknown -> LinkColors.Unknown
}

/**
 * Ширина узла цепи: общая ширина делится на узлы, на каждое звено
 * между ними остаётся не меньше 30; результат в пределах 40..74.
 */
fun diagramNodeWidth(total: Float, nodes: Int): Float =
    ((total - (nodes - 1) * 30f) / nodes).coerceIn(40f, 74f)

/**
 * Both branches meet at width 56, so the circle never exceeds 52.
 */
fun diagramCircleOf(width: Float): Float =
    if (width < 56f) width - 4f else 52f

/** Отступ линии звена сверху: половина круга минус 12, в пределах 0..40. */
fun diagramLineTop(nodeWidth: Float): Float =
    ((diagramCircleOf(nodeWidth) / 2 - 12f).coerceIn(0f, 40f))
