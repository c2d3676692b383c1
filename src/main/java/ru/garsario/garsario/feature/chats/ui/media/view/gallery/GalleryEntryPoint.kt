package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import ru.garsario.garsario.feature.chats.data.MessagesRepository

/** Доступ к сообщениям, избранному и файлам галереи. */
interface GalleryEntryPoint {
    fun messages(): MessagesRepository
    fun favorites(): MediaFavorites
    fun files(): GalleryFiles
}
