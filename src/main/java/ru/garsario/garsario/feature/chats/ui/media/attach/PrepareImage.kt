package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality
import ru.garsario.garsario.feature.chats.ui.media.prep.ImagePrep

/** Re-encodes a picked image through [ImagePrep.prepare] into `out`; true on success, false on
 * any other failure. Rethrows CancellationException. */
internal fun prepareImage(
    open: () -> InputStream,
    out: File,
    quality: PhotoQuality,
    ): Boolean =
        try {
            ImagePrep.prepare(open, out, quality.maxSide, quality.quality)
        } catch (e: CancellationException) {
            // Placed first so the Throwable catch below cannot swallow cancellation.
            throw e
        } catch (e: Throwable) {
            // Any exception or error becomes false.
            false
        }
