/*
 * Injected ViewModel that takes the messages repository, media favorites and gallery files through
 * its constructor and exposes them through GalleryEntryPoint for rememberGalleryServices to fetch.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.lifecycle.ViewModel

import javax.inject.Inject

import ru.garsario.garsario.feature.chats.data.MessagesRepository

/** Wrapper that ferries the app-graph's gallery dependencies into the Compose tree. */
class GalleryServicesHolder @Inject constructor(
    private val repo: MessagesRepository,
    private val favs: MediaFavorites,
    private val galleryFiles: GalleryFiles,
) : ViewModel(), GalleryEntryPoint {
    /**
     * Each accessor returns the same injected instance on every call.
     */
    override fun messages(): MessagesRepository = repo
    override fun favorites(): MediaFavorites = favs
    override fun files(): GalleryFiles = galleryFiles
}
