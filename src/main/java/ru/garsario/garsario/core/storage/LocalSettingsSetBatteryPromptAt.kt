/*
 * Stores the given millisecond Long as is, with no range check.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setBatteryPromptAt(ms: Long) {
    this[LocalSettings.KEY_BATTERY_PROMPT_AT] = ms
}
