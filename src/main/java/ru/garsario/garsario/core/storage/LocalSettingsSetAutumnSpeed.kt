/*
 * Stores autumn speed clamped to 0..100, so 250 saves 100.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutumnSpeed(value: Int) {
    this[LocalSettings.KEY_AUTUMN_SPEED] = value.coerceIn(0, 100)
}
