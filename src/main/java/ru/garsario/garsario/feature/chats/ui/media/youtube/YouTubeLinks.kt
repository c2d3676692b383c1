/*
 * Collects up to eight distinct videos from message text, in order of appearance.
 * YouTubeLink.parse is applied to each https link that starts the text or follows whitespace.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal object YouTubeLinks {
    fun fromText(text: String): List<YouTubeVideo> {
        // A single angle bracket anywhere, or text over 16,384 chars, drops every link at once.
        if (text.length > 16_384 || text.any { it == '<' || it == '>' }) return emptyList()
        // At most 64 candidates are parsed, with trailing punctuation trimmed, and the result is
        // capped at 8 distinct IDs.
        return Regex("(?:^|\\s)(https://[^\\s]+)").findAll(text).take(64)
            .mapNotNull { YouTubeLink.parse(it.groupValues[1].trimEnd('.', ',', ')', ']', '!', ';')) }
            .distinctBy { it.id }.take(8).toList()
    }
}
