package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Сохранить множитель масштаба текста. */
internal fun MutablePreferences.setTextScale(s: Double) {
    set(LocalSettings.KEY_TEXT_SCALE, s)
}
