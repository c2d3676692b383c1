/*
 * Holds thumbnail bytes and decides whether they form an acceptable JPEG. valid runs the cheap
 * checks first: the MIME string, the size range and the leading magic bytes. Only then does it let
 * ImageIO read the header for format name and dimensions, so most nonconforming data never reaches
 * the decoder.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream

data class YouTubePreview(
    val bytes: ByteArray,
    val mime: String = "image/jpeg",
) {
    fun valid(): Boolean {
        // The MIME string must match exactly, so "image/jpg" fails.
        if (mime != "image/jpeg") return false
        // At least 4 bytes keeps the three index reads below in range.
        if (bytes.size !in 4..MAX_BYTES) return false
        // JPEG data starts FF D8 FF; this rejects other data before ImageIO decoding.
        if (bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte() || bytes[2] != 0xFF.toByte()) {
            return false
        }
        // Any ImageIO exception yields false; the reader is disposed on every path.
        return runCatching {
            MemoryCacheImageInputStream(ByteArrayInputStream(bytes)).use { input ->
                val readers = ImageIO.getImageReaders(input)
                if (!readers.hasNext()) return@use false
                // Only the first reader ImageIO offers is tried.
                val reader = readers.next()
                try {
                    reader.setInput(input)
                    // Only the header's dimensions are read. A 1280×720 thumbnail fails because
                    // the width is over 1024.
                    reader.formatName.equals("JPEG", ignoreCase = true) &&
                        reader.getWidth(0) in 1..1024 &&
                        reader.getHeight(0) in 1..1024
                } finally {
                    reader.dispose()
                }
            }
        }.getOrDefault(false)
    }

    companion object {
        /**
         * 131,072 bytes is 128 × 1024.
         */
        const val MAX_BYTES = 131_072
    }
}
