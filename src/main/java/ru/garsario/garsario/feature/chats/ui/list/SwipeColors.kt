/*
 * Holds two fixed ARGB colors shared by swipe UI code.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color

object SwipeColors {
    val Green = Color(0xFF1F8352)

    val Gray = Color(0xFF6E6E73)
}
