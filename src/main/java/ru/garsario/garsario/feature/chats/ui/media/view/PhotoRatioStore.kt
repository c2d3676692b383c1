package ru.garsario.garsario.feature.chats.ui.media.view

import kotlin.random.Random
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import java.util.concurrent.ConcurrentHashMap

// ── Per-URL photo aspect ratio ────────────────────────────────────────────────
//
// Photo aspect ratios keyed by URL, cached in memory and persisted to
// key-value prefs.

object PhotoRatioStore {
    private const val PREFS = "xion_photo_ratios"
    private const val MAX_ENTRIES = 4_000

    private val prefs: KeyValuePrefs
        get() = AppDirs.prefs(PREFS)

    /** Ratios already read or measured in this run. */
    private val photoRatios = ConcurrentHashMap<String, Float>()

    fun get(url: String): Float? =
        photoRatios[url] ?: run {
            // A stored 0f, a missing key and a failed read all give null.
            val f = runCatching { prefs.getFloat(url, 0f).takeIf { it > 0f } }.getOrNull()
            // Only hits are cached, so a miss reads prefs again each time.
            f?.let { photoRatios[url] = it }
            f
        }

    fun put(url: String, ratio: Float) {
        photoRatios[url] = ratio
        // Checking size on about 1 in 50 puts avoids calling getAll on every write. A clear
        // empties only prefs, not the memory cache.
        runCatching {
            val p = prefs
            // Now and then clear the store once it holds more than MAX_ENTRIES.
            if (Random.nextInt(50) == 0 && p.getAll().size > MAX_ENTRIES) p.edit().clear().apply()
            p.edit().putFloat(url, ratio).apply()
        }
    }
}
