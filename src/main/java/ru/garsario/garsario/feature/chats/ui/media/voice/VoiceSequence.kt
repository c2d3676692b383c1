package ru.garsario.garsario.feature.chats.ui.media.voice

/**
 * The voice note that follows [key] in [items], for continuous playback: the immediately next
 * entry, but only when exactly one entry carries [key] and that next entry has a different key.
 * An unknown [key], an empty list, the last entry, or a break (a null entry) next all yield `null`.
 */
fun nextVoice(items: List<VoiceSequenceItem?>, key: String): VoiceSequenceItem? {
    val index = items.indexOfFirst { it?.key == key }
    // A key that appears more than once makes the current position ambiguous, so no successor is
    // picked rather than guessing between copies.
    if (index < 0 || items.count { it?.key == key } != 1) return null
    val next = items.getOrNull(index + 1) ?: return null
    return next.takeIf { it.key != key }
}

/** The player key for one note: the message id and the url joined by `|`. */
fun voicePlaybackKey(messageId: String, url: String): String = "$messageId|$url"
