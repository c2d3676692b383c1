/*
 * Saves event badge days clamped to 1..60, so 0 becomes 1.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setEventBadgeDays(days: Int) {
    this[LocalSettings.KEY_EVENT_BADGE_DAYS] = days.coerceIn(1, 60)
}
