package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Сохранить последнюю палитру как JSON или очистить. */
internal fun MutablePreferences.setLastPaletteJson(json: String?) {
    // A null argument removes the key instead of storing a placeholder value.
    if (json == null) remove(LocalSettings.KEY_LAST_PALETTE) else set(LocalSettings.KEY_LAST_PALETTE, json)
}
