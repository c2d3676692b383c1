/*
 * Persists the audio route preference as its key string, not the whole object.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAudioRoutePref(pref: AudioRoutePref) {
    this[LocalSettings.KEY_AUDIO_ROUTE] = pref.key
}
