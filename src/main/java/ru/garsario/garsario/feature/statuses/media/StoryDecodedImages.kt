/*
 * Keeps a small LRU of decoded story bitmaps under string keys built by the caller, and refuses to
 * hand one out when the caller's authorization check fails.
 */
package ru.garsario.garsario.feature.statuses.media

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Decoded story images of the current owner, newest [capacity] kept. An image is handed out, from
 * the memory or freshly decoded, only while [imageAfterAuthorization]'s check still holds.
 */
internal class StoryDecodedImages(private val capacity: Int = 12) {
    /**
     * With access order set to true, a get moves an entry to the newest end. removeEldestEntry
     * then drops the least recently used entry once size passes capacity; with a capacity of 12,
     * the 13th distinct key evicts the oldest.
     */
    private val images = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > capacity
    }

    @Synchronized
    fun clear() = images.clear()

    fun imageAfterAuthorization(key: String, authorized: () -> Boolean, bytes: () -> ByteArray): ImageBitmap {
        check(authorized()) { "Story access unavailable" }
        val image = synchronized(this) { images[key] }
            ?: Image.makeFromEncoded(bytes()).toComposeImageBitmap().also { decoded -> synchronized(this) { images[key] = decoded } }
        // This check repeats after the lookup or decode, so access revoked during a decode still
        // refuses the image. The decoded bitmap stays in the map until clear() runs.
        check(authorized()) { "Story access unavailable" }
        return image
    }
}
