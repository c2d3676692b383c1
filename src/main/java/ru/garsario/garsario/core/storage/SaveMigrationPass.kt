package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Record a migration pass (flag + optional stamp + legacy snapshot + imported ids) inside the caller's edit. */
internal fun MutablePreferences.saveMigrationPass(stamp: Long?, snapshot: String, importedIds: Set<String>) {
    this[LocalSettings.KEY_MIGRATED] = true
    // A null stamp leaves any earlier stamp untouched.
    stamp?.let { this[LocalSettings.KEY_MIGRATION_STAMP] = it }
    this[LocalSettings.KEY_LEGACY_SNAPSHOT] = snapshot
    // Replaces rather than merges any previously imported id set.
    this[LocalSettings.KEY_IMPORTED_OUTBOX] = importedIds
}
