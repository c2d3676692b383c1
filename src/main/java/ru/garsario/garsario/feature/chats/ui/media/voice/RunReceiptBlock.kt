/*
 * Runs the given suspend block directly, adding no context or error handling.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

internal suspend fun runReceiptBlock(block: suspend () -> Unit) {
    block()
}
