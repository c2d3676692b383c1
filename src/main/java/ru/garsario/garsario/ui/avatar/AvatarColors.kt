/*
 * Holds a background and foreground color together as one value.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.ui.graphics.Color

data class AvatarColors(
    val background: Color,
    val foreground: Color,
)
