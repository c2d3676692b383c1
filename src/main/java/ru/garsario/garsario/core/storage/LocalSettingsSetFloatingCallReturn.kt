/*
 * Stores the floating call return toggle exactly as the Boolean given.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setFloatingCallReturn(enabled: Boolean) {
    this[LocalSettings.KEY_FLOATING_CALL_RETURN] = enabled
}
