package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener
import ru.garsario.garsario.feature.chats.ui.media.view.downloadedFile
import ru.garsario.garsario.ui.platform.DesktopActions

/** The gallery's file work: save a copy to a place the user picks, show the file in its folder. */
@Singleton
class GalleryFiles @Inject constructor(
    private val opener: MediaFileOpener,
    private val player: ChatPlayerCache,
) {
    suspend fun saveAsResult(att: Attachment): MediaFileOpener.SaveResult = opener.saveAsResult(att)

    /** Downloads the file when it is not on this computer yet; false when that fails. */
    suspend fun showInFolder(att: Attachment): Boolean {
        val file: File = downloadedFile(att, player) ?: opener.fetch(att) ?: return false
        return DesktopActions.showInFolder(file)
    }
}
