package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Запись флага передаётся в mutate, который её и выполняет. */
fun MutablePreferences.setAppearancePendingMutate(
    mutate: (() -> Unit) -> Boolean,
    pending: Boolean,
) { mutate { this[LocalSettings.KEY_APPEARANCE_PENDING] = pending } }
