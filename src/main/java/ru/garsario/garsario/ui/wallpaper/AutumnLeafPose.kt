/*
 * Holds one leaf's drawing pose: its roll, width, height and tilt.
 */
package ru.garsario.garsario.ui.wallpaper

internal data class AutumnLeafPose(
    val roll: Float,
    val width: Float,
    val height: Float,
    val tilt: Float,
)
