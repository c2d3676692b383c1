/*
 * Groups the autumn wallpaper's images; every field defaults to null or empty, so any subset may
 * be supplied.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.graphics.ImageBitmap

data class AutumnAssets(
    val landscape: ImageBitmap? = null,
    val leaves: List<ImageBitmap> = emptyList(),
    val flights: List<ImageBitmap> = emptyList(),
    val perched: ImageBitmap? = null,
)
