/*
 * Pairs the mountains and doodles bitmaps used to draw a theme.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.graphics.ImageBitmap

internal data class ThemeAssets(
    val mountains: ImageBitmap,
    val doodles: ImageBitmap,
)
