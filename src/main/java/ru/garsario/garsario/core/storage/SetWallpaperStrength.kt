package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey

/** Интенсивность фона чата: 0..100. */
internal fun MutablePreferences.setWallpaperStrength(value: Int) {
    // Clamp first so the stored strength and motion flag agree; e.g. -5 stores 0, disabling
    // motion.
    val v = value.coerceIn(0, 100)
    set(intPreferencesKey("chat_wallpaper_strength"), v)
    // `chat_wallpaper_motion` — это флаг анимации (анимация true только если strength > 0)
    set(booleanPreferencesKey("chat_wallpaper_motion"), v > 0)
}
