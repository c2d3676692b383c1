package ru.garsario.garsario.feature.chats.ui.media.youtube

data class YouTubeVideo113(val id: String) {
    init {
        // Throws IllegalArgumentException on bad ids, so both URLs use checked ids.
        require(YouTubeLink113.validId(id))
    }

    val watchUrl get() = "https://www.youtube.com/watch?v=$id"
    val embedUrl get() = "https://www.youtube.com/embed/$id"
}
