/*
 * Integer pixel rectangle whose width and height are edge differences.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/** Rectangle in whole pixels. */
data class PxRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top
}
