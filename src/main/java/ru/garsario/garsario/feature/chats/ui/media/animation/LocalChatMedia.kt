/*
 * Turns a user-picked local file into a sendable attachment after checking it end to end. The file
 * is read under the byte cap, its header is inspected and then fully decoded, and only those same
 * in-memory bytes are written to a new temp file, so what is sent is exactly what passed the
 * checks. The caller's current callback runs before reading, during decoding and between the later
 * steps, so it can stop the work by throwing.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import java.io.File
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles

/**
 * Validates and fully decodes the source, then copies the exact checked bytes to a new temp file.
 * current runs between stages.
 */
fun prepareLocalChatMedia(
    source: File,
    sticker: Boolean,
    files: MediaPrepFiles,
    current: () -> Unit = {},
): PreparedLocalChatMedia {
    current()
    val bytes = ChatAnimationLimits.read(source)
    val info = ChatAnimationLimits.inspect(bytes)
    // Stickers must be PNG and everything else GIF.
    require(info.gif != sticker)
    // Full decode only to prove the media is readable; the frames are released right away.
    NativeChatAnimation.decode(bytes, current).use { }
    current()
    // Stickers get a png temp file and GIFs a gif one; the attachment kind is image in both cases,
    // and the mime tells them apart.
    val temp = files.newTemp(if (sticker) "sticker116" else "gif116", if (sticker) "png" else "gif")
    try {
        temp.writeBytes(bytes)
        current()
        return PreparedLocalChatMedia(
            temp,
            Attachment(
                kind = "image",
                url = "file://${temp.absolutePath}",
                name = if (sticker) "heon-sticker-116-${System.nanoTime()}.png" else "animation-${System.nanoTime()}.gif",
                size = bytes.size.toLong(),
                mime = if (sticker) "image/png" else "image/gif",
                width = info.width,
                height = info.height,
            ),
        )
    } catch (failure: Throwable) {
        // Any failure after creation, including from current, removes the temp file.
        temp.delete()
        throw failure
    }
}
