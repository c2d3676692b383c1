/*
 * Carries a chat wallpaper's top and bottom colours and its ink colour.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color

data class ChatWallpaperStyle(val top: Color, val bottom: Color, val ink: Color)
