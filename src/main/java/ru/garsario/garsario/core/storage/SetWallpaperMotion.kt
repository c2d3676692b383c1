package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/** Анимировать фон чата: включить или выключить. */
internal fun MutablePreferences.setWallpaperMotion(on: Boolean) {
    set(booleanPreferencesKey("chat_wallpaper_motion"), on)
}
