package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.intKey

/** Интенсивность фона чата: 0..100. */
internal fun MutablePreferences.setWallpaperStrength(value: Int) {
    // Clamp first so the stored strength and motion flag agree; e.g. -5 stores 0, disabling
    // motion.
    val v = value.coerceIn(0, 100)
    set(intKey("chat_wallpaper_strength"), v)
    // `chat_wallpaper_motion` — это флаг анимации (анимация true только если strength > 0)
    set(booleanKey("chat_wallpaper_motion"), v > 0)
}
