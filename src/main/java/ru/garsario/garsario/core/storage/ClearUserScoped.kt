package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Strip the per-account keys (last palette, theme pair, floating-call return, status-seen,
 *  pending appearance). */
internal fun MutablePreferences.clearUserScoped() {
    // Per-account keys only; anything not listed here survives an account switch.
    remove(LocalSettings.KEY_LAST_PALETTE)
    remove(LocalSettings.KEY_THEME_PAIR)
    remove(LocalSettings.KEY_FLOATING_CALL_RETURN)
    // Owner and seen set are cleared together so neither outlives the other.
    remove(LocalSettings.KEY_STATUS_SEEN_OWNER)
    remove(LocalSettings.KEY_STATUS_SEEN)
    remove(LocalSettings.KEY_APPEARANCE_PENDING)
}
