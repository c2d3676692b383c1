/*
 * Writes the chosen chat wallpaper mode as its key string.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import ru.garsario.garsario.core.theme.ChatWallpaperMode

fun MutablePreferences.setChatWallpaper(mode: ChatWallpaperMode) {
    // The key is built inline by name, so readers must use the same "chat_wallpaper" name.
    this[stringPreferencesKey("chat_wallpaper")] = mode.key
}
