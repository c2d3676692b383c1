/*
 * Both methods synchronize on the object to guard the shared insertion-ordered map; tap prunes
 * expired entries, then evicts the oldest beyond 32.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/** Хранит время нажатия на чат, чтобы при открытии чата получить момент нажатия. */
object ChatOpenTrace {
    private const val TtlNs = 30_000_000_000L
    private val taps = linkedMapOf<String, Long>()

    @Synchronized
    fun tap(chatId: String) {
        val now = System.nanoTime()
        taps.entries.removeAll { now - it.value > TtlNs }
        taps[chatId] = now
        while (taps.size > 32) taps.remove(taps.keys.first())
    }

    @Synchronized
    fun take(chatId: String): Long {
        val now = System.nanoTime()
        val tapped = taps.remove(chatId)
        // A missing or expired tap falls back to the current time.
        return if (tapped == null || now - tapped > TtlNs) now else tapped
    }
}
