/*
 * Stores autumn brightness clamped to 0..100, so an input of 150 saves 100.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutumnBrightness(value: Int) {
    this[LocalSettings.KEY_AUTUMN_BRIGHTNESS] = value.coerceIn(0, 100)
}
