/*
 * Byte storage for card data. writeIfCurrent writes only while isCurrent holds, then reports
 * whether it still holds after the write.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

interface YouTubeCardStorage {
    fun read(maxBytes: Int): ByteArray?

    fun write(bytes: ByteArray)

    fun writeIfCurrent(
        bytes: ByteArray,
        isCurrent: () -> Boolean,
    ): Boolean {
        if (!isCurrent()) return false
        write(bytes)
        // Checked again after writing, because the data may have become stale during the write.
        return isCurrent()
    }

    fun clear()
}
