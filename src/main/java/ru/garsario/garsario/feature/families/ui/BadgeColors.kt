package ru.garsario.garsario.feature.families.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Цвета бейджа: фон и содержимое. */
@Immutable
private data class BadgeColors(val container: Color, val content: Color)
