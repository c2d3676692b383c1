package ru.garsario.garsario.feature.chats.ui.media.view.gallery

/** Какие действия доступны в галерее. */
data class GalleryActions(
    val reply: Boolean,
    val react: Boolean,
    val forward: Boolean,
    val delete: Boolean,
    val showInChat: Boolean,
    val favorite: Boolean,
)
