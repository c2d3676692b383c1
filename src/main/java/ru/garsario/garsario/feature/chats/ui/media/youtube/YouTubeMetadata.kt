/*
 * Holds a video's title and optional thumbnail URL. validFor accepts them only for a non-blank,
 * bounded, control-free title and a known thumbnail of that video.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

data class YouTubeMetadata(
    val title: String,
    val previewUrl: String?,
) {
    fun validFor(video: YouTubeVideo): Boolean {
        if (title.isBlank()) return false
        // Limit counts UTF-8 bytes, not chars: 1,500 Cyrillic chars is 3,000 bytes.
        if (title.toByteArray(Charsets.UTF_8).size > 2048) return false
        // isISOControl also matches newline and tab, so a multi-line title is rejected.
        if (title.any(Char::isISOControl)) return false
        return previewUrl == null || YouTubeLink.validPreview(video, previewUrl)
    }
}
