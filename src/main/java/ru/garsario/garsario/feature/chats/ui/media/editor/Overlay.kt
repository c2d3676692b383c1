package ru.garsario.garsario.feature.chats.ui.media.editor

/** Something drawn over the photo: a sticker or a stroke. */
sealed interface Overlay {
    /**
     * Because the interface is sealed, a when over Overlay needs no else branch.
     */
    val id: Long
}
