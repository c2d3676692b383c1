/*
 * Deletes the stashed file copies only when no commit was attempted.
 */
package ru.garsario.garsario.feature.chats.data

internal fun ChatOutbox.dropCopiesIfUnpublished(commitAttempted: Boolean, copies: List<String>) {
    if (!commitAttempted) copies.forEach { files.drop(it) }
}
