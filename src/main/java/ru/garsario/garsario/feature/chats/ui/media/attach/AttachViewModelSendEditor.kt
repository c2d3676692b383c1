/*
 * Each editor photo goes through prepareEdited. Failures are only counted; successes are paired
 * with their caption and grouped by CaptionPlan into OutgoingMedia messages, all emitted in one
 * Send event. Files listed in gifOwned become copies this call answers for. After a send, a
 * release callback decides their fate; if nothing was sent, the finally block deletes them.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.editor.CaptionPlan
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality

/**
 * Готовит отредактированные фото и отправляет их одним событием.
 * Копии GIF, которые так и не ушли, удаляются.
 */
suspend fun AttachViewModel.sendEditorPhotos(
    photos: List<EditorPhoto>,
    alive: () -> Boolean,
    quality: PhotoQuality,
) {
    val gifCopies = mutableListOf<File>()
    var sentSuccessfully = false
    try {
        val ready = mutableListOf<Pair<Attachment, String?>>()
        var failed = 0
        for (photo in photos) {
            // A closed editor stops the loop early; the throw still runs finally, which deletes
            // any copies collected so far.
            if (!alive()) throw CancellationException("GIF editor expired")
            val attachment = try {
                prepareEdited(photo, quality)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // One bad photo does not abort the batch; the final snack reports all failures
                // together.
                null
            }
            if (attachment != null) {
                ready.add(attachment to photo.caption)
                val path = attachment.localPath
                if (path != null) {
                    val file = File(path)
                    // Only copies listed in gifOwned are tracked and deleted here. Other paths
                    // are left alone.
                    if (file in gifOwned) gifCopies.add(file)
                }
            } else {
                failed++
            }
        }

        val messages = CaptionPlan.plan(ready).map { message ->
            OutgoingMedia(message.items, message.text)
        }
        // If every photo failed, nothing is emitted and sentSuccessfully stays false.
        if (messages.isNotEmpty()) {
            if (!alive()) throw CancellationException("GIF editor expired")
            // Makes the release body run at most once, even if the callback is invoked repeatedly
            // or from several threads.
            val releaseHandled = AtomicBoolean(false)
            emit(
                AttachEvent.Send(
                    messages,
                    if (gifCopies.isEmpty()) null else alive,
                    if (gifCopies.isEmpty()) null else { accepted: Boolean ->
                        if (releaseHandled.compareAndSet(false, true)) {
                            gifCopies.forEach { file ->
                                if (!accepted) file.delete()
                                gifOwned.remove(file)
                            }
                        }
                    },
                ),
            )
            // From here, deleting the copies falls to the release callback, so finally leaves them
            // alone.
            sentSuccessfully = true
        }
        if (failed > 0) snack(MediaTexts.error("не удалось подготовить фото"))
    } finally {
        if (!sentSuccessfully) {
            gifCopies.forEach {
                it.delete()
                gifOwned.remove(it)
            }
        }
        // Runs on success, failure and cancellation alike.
        dropOwned(photos)
    }
}
