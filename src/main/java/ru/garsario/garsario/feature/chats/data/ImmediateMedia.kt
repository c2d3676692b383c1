/*
 * Merges a server copy of a message with the local copy shown before it, so attachment details
 * already known locally survive when the server omits them. Chat and sender must match, and so
 * must the id unless the local copy is pending. Attachments pair by position and kind, and each
 * missing server field falls back to the local value.
 */
package ru.garsario.garsario.feature.chats.data

internal fun retainImmediateMedia(
    server: ChatMessage,
    previous: ChatMessage?,
): ChatMessage {
    // No previous copy, or a different chat or sender, returns the server message untouched.
    if (previous == null || server.chatId != previous.chatId || server.senderId != previous.senderId) return server
    // A different id is accepted only while previous is pending; otherwise the server copy is
    // returned unchanged.
    if (server.id != previous.id && !previous.isPending) return server
    return server.copy(
        attachments = server.attachments.mapIndexed { index, remote ->
            val old = previous.attachments.getOrNull(index)
                ?.takeIf {
                    // Attachments pair by index; a changed URL is tolerated only while previous is
                    // pending.
                    it.kind == remote.kind && (it.url == remote.url || previous.isPending)
                }
                ?: return@mapIndexed remote
            // Fill fields missing from the server copy with those of the previous attachment.
            val contact = ContactCard.sanitize(
                name = remote.contactName ?: old.contactName,
                phones = remote.contactPhones.ifEmpty { old.contactPhones },
            )
            // Size falls back only when the server value is null or not positive. A server size of
            // 0 takes the old size, or null if that is not positive either.
            remote.copy(
                size = remote.size?.takeIf { it > 0L } ?: old.size?.takeIf { it > 0L },
                mime = remote.mime ?: old.mime,
                durationMs = remote.durationMs ?: old.durationMs,
                waveform = remote.waveform ?: old.waveform,
                contactName = contact?.name,
                contactPhones = contact?.phones ?: emptyList(),
                voiceIdentity = if (remote.kind == "audio") {
                    // Audio keeps its first identity; otherwise one is derived, e.g. id "m1" and
                    // url "a.ogg" give "m1|a.ogg".
                    old.voiceIdentity ?: (previous.id + "|" + old.url)
                } else null,
            )
        }
    )
}
