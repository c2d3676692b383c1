/*
 * Carries the chosen strength and whether motion should actually run.
 */
package ru.garsario.garsario.ui.wallpaper

data class WallpaperMotionPolicy(val strength: Int = 0, val active: Boolean = false)
