package ru.garsario.garsario.feature.chats.ui.media.cache

/** LRU-триммер файлового кеша по lastModified с защитой «ключей». */
object CacheTrim {

    const val FILES_MAX_BYTES = 300L * 1024 * 1024
    const val FRAMES_MAX_BYTES = 50L * 1024 * 1024

    data class Entry(val key: String, val bytes: Long, val lastUsed: Long)

    /**
     * Ключи, которые нужно удалить, чтобы вес <= [maxBytes]; [keep] не трогаем.
     * Чистая логика (без IO).
     */
    fun victims(entries: List<Entry>, maxBytes: Long, keep: Set<String> = emptySet()): List<Entry> {
        var total = entries.sumOf { it.bytes }
        if (total <= maxBytes) return emptyList()
        val out = mutableListOf<Entry>()
        for (e in entries.sortedBy { it.lastUsed }) { // старые — первыми
            if (total <= maxBytes) break
            // Kept entries still count toward total. With 200 and 150 (kept) and max 100, only 200
            // is removed and 150 stays over budget.
            if (e.key in keep) continue
            out += e
            total -= e.bytes
        }
        return out
    }

    /** Освежить mtime (= LRU-время последнего доступа). */
    fun touch(file: java.io.File, now: Long = System.currentTimeMillis()) {
        runCatching { file.setLastModified(now) }
    }

    /** Удалить LRU-файлы под-путь [dir] до [maxBytes]; [keep] не трогаем. */
    fun trim(dir: java.io.File, maxBytes: Long, keep: Set<java.io.File> = emptySet()) {
        try {
            // .part files count neither toward size nor as victims.
            val files = dir.walkTopDown().filter { it.isFile && !it.name.endsWith(".part") }.toList()
            val entries = files.map { Entry(it.path, it.length(), it.lastModified()) }
            // Keep is matched by path string, so it must use the same path form the walk yields.
            val victims = victims(entries, maxBytes, keep.map { it.path }.toSet())
            victims.forEach { v -> java.io.File(v.key).delete() }
            // Empty subdirectories are removed bottom-up, and dir itself always stays. Any failure
            // is swallowed.
            dir.walkBottomUp().filter { it.isDirectory && it != dir }
                .forEach { d -> if (d.list()?.isEmpty() == true) d.delete() }
        } catch (e: Exception) {
        }
    }
}
