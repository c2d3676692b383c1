/*
 * Pairs a picked file with its category and derives from the file a deduplication key and image or
 * video flags.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.util.Locale
import kotlin.io.normalize
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

data class AttachmentChoice(
    val file: File,
    val category: AttachmentCategory,
) {
    /**
     * Recomputed on every read. The category prefix means one file picked under both categories
     * gets two different keys.
     */
    val key: String
        get() = buildString {
            append(category.name)
            append(':')
            // Absolute, normalized and lowercased with ROOT locale, so relative or differently
            // cased paths to one file share a key.
            append(file.absoluteFile.normalize().path.lowercase(Locale.ROOT))
        }

    /**
     * False when no MIME type is found for the name.
     */
    val image: Boolean
        get() = MediaRules.mimeFromName(file.name)?.startsWith("image/") == true

    /**
     * Like image, this is false when no MIME type is found for the name.
     */
    val video: Boolean
        get() = MediaRules.mimeFromName(file.name)?.startsWith("video/") == true
}
