/*
 * Holds encoded animation bytes in memory for one owner at a time, bounded least-recently-used by
 * entry count and total size. Composables call retain and release to count holders per owner. The
 * loader calls activate before reading, get to look up, and put after a successful decode. Because
 * get and put check the active owner, bytes cached for one signed-in user are not returned for
 * another. Every method synchronizes on the instance, since the loader calls it from IO while
 * composition calls it from the main thread.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

/**
 * Keeps composition ownership independent from the RAM budget.
 *
 * When the last holder of an owner releases it, that owner's entries are emptied immediately.
 * Activating a new owner also evicts the entries of the previous one.
 */
class ChatAnimationCache(
    private val maxBytes: Int = 8 * 1024 * 1024,
    private val maxEntries: Int = 8,
) {
    // Access order, so the first key is the least recently used one.
    private val entries = LinkedHashMap<String, ByteArray>(8, .75f, true)
    /**
     * Holder count per owner; an owner absent from the map has no holders.
     */
    private val holders = mutableMapOf<Any, Int>()
    private var ownerKey: Any? = null

    @Synchronized
    fun retain(value: Any?) {
        value?.let { holders[it] = (holders[it] ?: 0) + 1 }
    }

    @Synchronized
    fun release(value: Any?) {
        value ?: return
        // Releasing an owner that was never retained counts as its last release and clears its
        // entries.
        val count = (holders[value] ?: 1) - 1
        if (count > 0) {
            holders[value] = count
        } else {
            holders.remove(value)
            clear(value)
        }
    }

    @Synchronized
    fun activate(value: Any?) {
        // Entries only ever belong to one owner at a time.
        if (ownerKey != value) {
            entries.clear()
            ownerKey = value
        }
    }

    @Synchronized
    fun clear(value: Any?) {
        if (ownerKey == value) {
            entries.clear()
            ownerKey = null
        }
    }

    @Synchronized
    fun get(value: Any, key: String): ByteArray? =
        if (ownerKey == value) entries[key] else null

    @Synchronized
    fun put(value: Any, key: String, bytes: ByteArray): Boolean {
        if (ownerKey != value || bytes.size > maxBytes) return false
        entries[key] = bytes
        // Evicts least recently used entries until both limits hold; the entry just put goes last,
        // and it alone fits maxBytes.
        while (entries.size > maxEntries || entries.values.sumOf { it.size.toLong() } > maxBytes) {
            entries.remove(entries.keys.first())
        }
        return true
    }
}
