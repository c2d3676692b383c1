/*
 * Saves all of a post's photos and videos to the gallery in a coroutine, then reports the outcome
 * in a snackbar.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.feed.data.Post

internal class SaveAttachmentsAction(
    private val scope: CoroutineScope,
    private val post: Post,
    private val snackbar: SnackbarHostState,
    private val gallery: GalleryFiles,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Photos are wrapped as image attachments and come before the videos.
            val media = post.photos.map { Attachment("image", it.url) } + post.videos
            // Files are saved one after another; a post with no media gives no results and no
            // snackbar.
            val results = media.map { gallery.saveAsResult(it) }
            val saved = results.count { it is MediaFileOpener.SaveResult.Saved }
            when {
                // A failure takes precedence: for example, 2 saved plus 1 failed shows only the
                // failure message.
                results.any { it is MediaFileOpener.SaveResult.Failed } -> {
                    snackbar.showSnackbar("Не удалось сохранить все вложения")
                }
                saved > 0 -> {
                    snackbar.showSnackbar("Сохранено вложений: $saved")
                }
            }
        }
    }
}
