/*
 * Holds fixed opaque ARGB colours: one per link grade, read by LinkGrade.color(), plus two
 * background fills for nodes and cards.
 */
package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.ui.graphics.Color

/** Палитра качества связи. */
object LinkColors {
    val Good = Color(0xFF4CC38A)
    val Weak = Color(0xFFE9B44C)
    val Broken = Color(0xFFE5534B)
    val Unknown = Color(0xFF9A96AE)
    val Ringing = Color(0xFFF5C518)
    val NodeFill = Color(0xFF241F31)
    val CardFill = Color(0xFF1F1B2B)
}
