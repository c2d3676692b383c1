package ru.garsario.garsario.app

import androidx.compose.ui.graphics.Color

/** The caption's background, text and border colors, and whether they are the dark variant. */
data class CaptionColors(
    val caption: Color,
    val text: Color,
    val border: Color,
    val dark: Boolean,
)
