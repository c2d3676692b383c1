package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences

/** True once the DataStore has produced a snapshot. */
internal suspend fun Preferences?.isLoaded(): Boolean = this != null
