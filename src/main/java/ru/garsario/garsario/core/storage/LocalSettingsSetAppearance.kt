package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Сохраняет слепок внешнего вида как единое текстовое значение.
 */
fun MutablePreferences.setAppearance(json: String, pending: Boolean) {
    // Both keys are set in the same edit, so the snapshot and its pending flag are saved together.
    this[LocalSettings.KEY_APPEARANCE] = json
    this[LocalSettings.KEY_APPEARANCE_PENDING] = pending
}
