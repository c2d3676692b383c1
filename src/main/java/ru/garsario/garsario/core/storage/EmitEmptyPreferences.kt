package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.FlowCollector

/** Recovery for unreadable preferences: emit empty prefs (defaults) instead of failing. */
internal suspend fun FlowCollector<Preferences>.emitEmptyPreferences(@Suppress("UNUSED_PARAMETER") cause: Throwable) =
    emit(emptyPreferences())
