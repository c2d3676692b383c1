/*
 * Turns a batch of picked files into editor photos and opens the editor with them. Files that are
 * not GIFs pass straight through. Each GIF is copied through keepGif under a shared cap of 8, and
 * the copy is kept alongside its source file. If anything fails, the copies made so far are
 * dropped.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto

/**
 * When current returns false, the batch is cancelled, and the outer catch drops the copies already
 * kept before rethrowing.
 */
internal suspend fun AttachViewModel.preparePickedPhotos(
    added: List<File>,
    current: () -> Boolean,
    ownerCurrent: () -> Boolean,
) {
        // Photo ids come from a monotonic counter; GIF copies remember their source file in `originals`.
        val accepted = ArrayList<EditorPhoto>()
        val originals = LinkedHashMap<Long, File>()
        try {
            for (source in added) {
                if (!current()) throw CancellationException("GIF selection expired")
                // Either a case-insensitive extension match, such as "a.GIF", or the isGif check
                // marks a file as a GIF.
                if (!source.extension.equals("gif", true) && !isGif(source)) {
                    accepted += EditorPhoto(nextPhotoId++, source)
                    continue
                }
                // At most 8 GIFs may be owned or reserved at once.
                if (gifOwned.size + gifReservations >= 8) {
                    snack("\u041c\u043e\u0436\u043d\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u043d\u0435 \u0431\u043e\u043b\u044c\u0448\u0435 8 GIF \u0437\u0430 \u0440\u0430\u0437")
                    continue
                }
                gifReservations += 1
                val gif = try {
                    keepGif(source, current)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    snack("GIF \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d \u0438\u043b\u0438 \u043f\u0440\u0435\u0432\u044b\u0448\u0430\u0435\u0442 \u043f\u0440\u0435\u0434\u0435\u043b: 8 \u041c\u0411, 120 \u043a\u0430\u0434\u0440\u043e\u0432, 30 \u0441\u0435\u043a\u0443\u043d\u0434")
                    continue
                } finally {
                    // Releasing in finally frees the slot on success, failure or cancellation.
                    gifReservations -= 1
                }
                val owned = checkNotNull(gif.localPath).let(::File)
                val photoId = nextPhotoId++
                accepted.add(EditorPhoto(photoId, owned, owned.path))
                originals[photoId] = source
            }
            if (!current()) throw CancellationException("GIF selection expired")
            // Fences and originals are stored only after the last current check, so a stale batch
            // leaves no entries behind.
            accepted.filter { it.id in originals }.forEach { gifFences[it.id] = ownerCurrent }
            gifOriginals += originals
            if (accepted.isNotEmpty()) openEditor(accepted)
        } catch (e: Throwable) {
            dropOwned(accepted)
            throw e
        }
}
