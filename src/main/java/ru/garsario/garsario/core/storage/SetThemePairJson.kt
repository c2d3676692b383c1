package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Сохранить настройки темы (JSON) или очистить. */
internal fun MutablePreferences.setThemePairJson(json: String?) {
    // A null argument deletes the stored theme, leaving the key absent.
    if (json == null) remove(LocalSettings.KEY_THEME_PAIR) else set(LocalSettings.KEY_THEME_PAIR, json)
}
