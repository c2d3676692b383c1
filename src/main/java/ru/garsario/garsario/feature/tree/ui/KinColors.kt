/*
 * Maps a gender string to fill, border, name and tint colors, plus two fixed colors. Only the
 * exact strings "male" and "female" match, and any other value falls to the neutral branch.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.ui.graphics.Color

/** Палитра родословной: общие цвета и цвета узлов по полу. */
object KinColors {
    val Account = Color(0xFF2E9E4F)

    val Branch = Color(0xFF3A2F26)

    /** Заливка узла. */
    fun fill(gender: String): Color = when (gender) {
        "male" -> Color(0xFFDCE9F5)
        "female" -> Color(0xFFF5DDE9)
        else -> Color(0xFFEDE7DB)
    }

    fun border(gender: String): Color = when (gender) {
        "male" -> Color(0xFF2F6EA0)
        "female" -> Color(0xFFB25089)
        else -> Color(0xFF9A8A6F)
    }

    /**
     * Only "female" has its own name color, and "male" shares the default.
     */
    fun name(gender: String): Color = when (gender) {
        "female" -> Color(0xFF3A1826)
        else -> Color(0xFF17283A)
    }

    fun tint(gender: String): Color = when (gender) {
        "male" -> Color(0xFF2F6EA0)
        "female" -> Color(0xFFB25089)
        else -> Color(0xFF8A7A5F)
    }
}
