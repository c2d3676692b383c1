/*
 * Gives the chat wallpaper UI two state streams: app settings from the repository and the
 * wallpaper mode from local settings.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.lifecycle.ViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository

class ChatWallpaperViewModel @Inject constructor(
    local: LocalSettings,
    settings: AppSettingsRepository,
) : ViewModel() {
    /**
     * Both properties hand out the source flows directly, so the UI sees each new value the stores
     * emit.
     */
    val appSettings: StateFlow<AppSettings> = settings.state
    val mode: StateFlow<ChatWallpaperMode> = local.chatWallpaper
}
