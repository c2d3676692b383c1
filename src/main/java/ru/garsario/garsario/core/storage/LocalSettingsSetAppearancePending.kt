/*
 * Updates only the pending flag and leaves the stored appearance value untouched.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAppearancePending(pending: Boolean) {
    this[LocalSettings.KEY_APPEARANCE_PENDING] = pending
}
