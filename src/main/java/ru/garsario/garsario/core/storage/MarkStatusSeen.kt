package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Record [id] as seen (cap 5000). Returns early — touching nothing — if [stillOwner] is false. */
internal fun MutablePreferences.markStatusSeen(stillOwner: () -> Boolean, owner: String, id: String) {
    if (!stillOwner()) return
    // A set recorded for a different owner is discarded, not merged.
    val cur = if (this[LocalSettings.KEY_STATUS_SEEN_OWNER] == owner)
        (this[LocalSettings.KEY_STATUS_SEEN] ?: emptySet()) else emptySet()
    this[LocalSettings.KEY_STATUS_SEEN_OWNER] = owner
    // Past 5000, entries earliest in iteration order are dropped.
    this[LocalSettings.KEY_STATUS_SEEN] = (cur + id).toList().takeLast(5000).toSet()
}
