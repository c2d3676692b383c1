/*
 * Pairs a backing colour and a foreground colour as one immutable value.
 */
package ru.garsario.garsario.ui

import androidx.compose.ui.graphics.Color

data class AppGlassColors(
    val backing: Color,
    val foreground: Color,
)
