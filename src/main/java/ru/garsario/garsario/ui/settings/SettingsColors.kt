package ru.garsario.garsario.ui.settings

import androidx.compose.ui.graphics.Color

/** System-color swatches, sRGB. */
object SettingsColors {
    /**
     * Each literal is 0xAARRGGBB with alpha FF, so every swatch is fully opaque.
     */
    val Orange = Color(0xFFF08A00)
    val Blue   = Color(0xFF0A7AFF)
    val Green  = Color(0xFF2FA84F)
    val Purple = Color(0xFFA74FD6)
    val Red    = Color(0xFFF0443A)
    val Gray   = Color(0xFF7D7D85)
    val Indigo = Color(0xFF5856D6)
    val Teal   = Color(0xFF1E9BB5)
    val Pink   = Color(0xFFE8335A)
}
