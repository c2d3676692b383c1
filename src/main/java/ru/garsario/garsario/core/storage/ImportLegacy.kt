/*
 * Copies legacy values into the caller's DataStore edit, writing a key only when its value is
 * non-null and, for scale and badge days, in range.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Import legacy settings into the DataStore, skipping null and out-of-range values. */
internal fun MutablePreferences.importLegacy(
    textScale: Double?, weakNetMode: Boolean?, audioRoute: AudioRoutePref?,
    eventBadgeDays: Int?, statusesMuted: Boolean?, notifPromptAt: Long?,
) {
    // A scale not listed in TEXT_SCALES is skipped, so the stored value stays.
    textScale?.takeIf { it in LocalSettings.TEXT_SCALES }?.let { this[LocalSettings.KEY_TEXT_SCALE] = it }
    weakNetMode?.let { this[LocalSettings.KEY_WEAK_NET] = it }
    audioRoute?.let { this[LocalSettings.KEY_AUDIO_ROUTE] = it.key }
    // For example, 0 or 61 is skipped, while 60 is written.
    eventBadgeDays?.takeIf { it in 1..60 }?.let { this[LocalSettings.KEY_EVENT_BADGE_DAYS] = it }
    statusesMuted?.let { this[LocalSettings.KEY_STATUSES_MUTED] = it }
    notifPromptAt?.let { this[LocalSettings.KEY_NOTIF_PROMPT_AT] = it }
}
