package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Включить/выключить режим слабой сети. */
internal fun MutablePreferences.setWeakNetMode(on: Boolean) {
    set(LocalSettings.KEY_WEAK_NET, on)
}
