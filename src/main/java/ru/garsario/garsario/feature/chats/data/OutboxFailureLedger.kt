/*
 * Reads, writes and removes one string note per sender and message pair in the given prefs,
 * committing each change.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.platform.KeyValuePrefs

/**
 * Notes on outgoing messages refused locally, keyed by sender and message id.
 */
class OutboxFailureLedger(
    private val prefs: KeyValuePrefs,
) {
    /**
     * For example, sender "u1" and id "m7" give key "u1:m7".
     */
    private fun key(senderId: String, id: String): String =
        "$senderId:$id"

    /**
     * Returns null when the pair has no note.
     */
    fun note(senderId: String, id: String): String? =
        prefs.getString(key(senderId, id), null)

    fun refuse(senderId: String, id: String, note: String) {
        prefs.edit().putString(key(senderId, id), note).commit()
    }

    fun forget(senderId: String, id: String) {
        prefs.edit().remove(key(senderId, id)).commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
