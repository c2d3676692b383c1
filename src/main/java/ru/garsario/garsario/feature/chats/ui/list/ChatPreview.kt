package ru.garsario.garsario.feature.chats.ui.list

/**
 * Last-message preview, split into prefix, ticks, icon and text parts.
 */
data class ChatPreview(
    val prefix: String? = null,
    val ticks: LastTicks? = null,
    val icon: PreviewIcon? = null,
    val accent: Boolean = false,
    val alert: Boolean = false,
    val text: String,
) {
    /** Spoken preview: the parts joined with ". "; the icon word is left out
     *  when the text already starts with it. */
    val spoken: String
        get() = listOfNotNull(
            prefix?.trimEnd(' ', ':'),
            ticks?.spoken,
            icon?.iconWord()?.takeIf { !text.startsWith(it) },
            text,
        ).joinToString(". ")
}
