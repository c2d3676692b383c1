/*
 * Stores autumn density clamped to 0..100, so -5 saves 0.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutumnDensity(value: Int) {
    this[LocalSettings.KEY_AUTUMN_DENSITY] = value.coerceIn(0, 100)
}
