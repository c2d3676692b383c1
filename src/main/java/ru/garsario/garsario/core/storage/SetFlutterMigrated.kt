package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Пометить, что миграция выполнена. */
internal fun MutablePreferences.setFlutterMigrated() {
    set(LocalSettings.KEY_MIGRATED, true)
}
