package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.graphics.Color

/**
 * Палитра для контента поверх тёмной сцены, отдельно от обычной темы.
 */
internal object OnDark {
    val text = Color.White
    val secondary = Color.White.copy(alpha = 0.7f)
    val icon = Color.White
    val faint = Color.White.copy(alpha = 0.54f)
    /**
     * Fully opaque. secondary and faint are 70% and 54% white.
     */
    val likeRed = Color(0xFFFF4D6D)
}
