/*
 * Fixed Compose colour constants for settings; each ARGB hex literal starts with FF, so every
 * swatch is fully opaque.
 */
package ru.garsario.garsario.ui.settings

import androidx.compose.ui.graphics.Color

/** System-color swatches, sRGB. */
object SettingsColors {
    val orange = Color(0xFFF08A00)
    val blue   = Color(0xFF0A7AFF)
    val green  = Color(0xFF2FA84F)
    val purple = Color(0xFFA74FD6)
    val red    = Color(0xFFF0443A)
    val gray   = Color(0xFF7D7D85)
    val indigo = Color(0xFF5856D6)
    val teal   = Color(0xFF1E9BB5)
    val pink   = Color(0xFFE8335A)
}
