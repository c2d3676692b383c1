package ru.garsario.garsario.ui.settings

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Optional backing color; null unless one is provided. */
internal val LocalSettingsBacking = compositionLocalOf<Color?> { null }
