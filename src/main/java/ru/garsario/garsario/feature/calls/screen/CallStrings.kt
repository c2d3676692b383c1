package ru.garsario.garsario.feature.calls.screen

/** Call texts as shown on the screen. */
object CallStrings {
    /** Trims a text and joins its runs of spaces into one. */
    fun norm(text: String): String = text.trim().replace(Regex("\\s+"), " ")
}
