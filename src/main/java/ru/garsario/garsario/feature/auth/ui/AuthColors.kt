/*
 * Groups three Compose colors; @Immutable tells Compose these values never change after
 * construction.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class AuthColors(
    val accent: Color,
    val error: Color,
    val muted: Color,
)
