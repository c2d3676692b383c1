package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoBaker
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality

/** Bakes `photo`'s [photo.edits] into `out`; true on success, false on any other failure.
 *  Rethrows CancellationException so cancellation isn't treated as a bake failure. */
internal fun bakeEditedPhoto(
    open: () -> InputStream,
    photo: EditorPhoto,
    out: File,
    quality: PhotoQuality,
    ): Boolean =
        try {
            PhotoBaker.bake(open, photo.edits, out, quality)
        } catch (e: CancellationException) {
            // Must come before the Throwable catch, which would otherwise turn cancellation into
            // false.
            throw e
        } catch (e: Throwable) {
            // Errors as well as exceptions end up here.
            false
        }
