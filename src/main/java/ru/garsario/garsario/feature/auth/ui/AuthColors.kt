package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Private constructor blocks building instances directly from outside this class.
 */
@Immutable
data class AuthColors private constructor(
    val accent: Color,
    val error: Color,
    val muted: Color,
)
