/*
 * Wraps a checked 11-character video ID and builds its watch and embed URLs anew on each access.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

data class YouTubeVideo(val id: String) {
    init {
        // Throws IllegalArgumentException on bad ids, so both URLs use checked ids.
        require(YouTubeLink.validId(id))
    }

    val watchUrl get() = "https://www.youtube.com/watch?v=$id"
    val embedUrl get() = "https://www.youtube.com/embed/$id"
}
