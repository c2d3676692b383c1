/*
 * Exposes the stored autumn wallpaper settings to the UI as a state stream.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.lifecycle.ViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.AutumnWallpaperSettings

class AutumnWallpaperViewModel @Inject constructor(
    local: LocalSettings,
) : ViewModel() {
    /**
     * This is the LocalSettings flow itself, and nothing is cached here.
     */
    val settings: StateFlow<AutumnWallpaperSettings> = local.autumnWallpaper
}
