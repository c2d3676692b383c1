package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Глобально заглушить/включить статусы. */
internal fun MutablePreferences.setStatusesMuted(muted: Boolean) {
    set(LocalSettings.KEY_STATUSES_MUTED, muted)
}
