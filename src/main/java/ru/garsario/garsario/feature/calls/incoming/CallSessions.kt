package ru.garsario.garsario.feature.calls.incoming

/**
 * Тумбстоуны отмены звонков и дедуп показа входящего звонка.
 * Время берётся из [now].
 */
class CallSessions(private val now: () -> Long) {

    // ключ → момент истечения тумбстоуна.
    private val cancelled = LinkedHashMap<String, Long>()
    // ключ дедупа показа → когда показали.
    private val shown = LinkedHashMap<String, Long>()

    /**
     * Зафиксировать отмену по [key]: тумбстоун на [SESSION_WINDOW_MS], если [session],
     * иначе на [ROOM_WINDOW_MS]. Пустой ключ игнорируется.
     */
    fun markCancelled(key: String, session: Boolean) {
        if (key.isEmpty()) return
        val t = now()
        // The deadline is absolute. At now 1000, a session cancel lasts until 121000 and a room
        // cancel until 26000. Marking the same key again overwrites it, even with an earlier
        // deadline.
        cancelled[key] = t + if (session) SESSION_WINDOW_MS else ROOM_WINDOW_MS
        prune(t)
    }

    /** Отменён ли [key] (тумбстоун есть и не истёк). */
    fun isCancelled(key: String): Boolean {
        if (key.isEmpty()) return false
        val until = cancelled[key] ?: return false
        // The comparison is strict: at exactly the deadline the key is no longer cancelled, which
        // matches prune removing values <= t.
        return now() < until
    }

    /**
     * Дедуп показа: вернёт true только для первого входа по [key] в пределах [DEDUPE_WINDOW_MS].
     */
    fun tryMarkShown(key: String): Boolean {
        val t = now()
        prune(t)
        val at = shown[key]
        if (at != null && t - at < DEDUPE_WINDOW_MS) return false
        // Only an accepted show resets the timestamp. Shown at 0, a repeat at 30000 is rejected
        // and one at 45000 passes.
        shown[key] = t
        return true
    }

    /** Копия живых тумбстоунов. */
    fun exportCancelled(): Map<String, Long> {
        prune(now())
        return LinkedHashMap(cancelled)
    }

    /** Подтянуть тумбстоуны извне. */
    fun importCancelled(map: Map<String, Long>) {
        for ((k, until) in map) {
            // на совпавшем ключе берём более поздний дедлайн.
            val mine = cancelled[k]
            // Imported values are treated as absolute deadlines on the same clock as now.
            if (mine == null || mine < until) cancelled[k] = until
        }
        prune(now())
    }

    private fun prune(t: Long) {
        cancelled.entries.removeAll { it.value <= t }
        shown.entries.removeAll { t - it.value >= DEDUPE_WINDOW_MS }
    }

    companion object {
        /** Срок тумбстоуна отмены, когда [markCancelled] вызван без session. */
        const val ROOM_WINDOW_MS = 25_000L
        /** Срок тумбстоуна отмены, когда [markCancelled] вызван с session. */
        const val SESSION_WINDOW_MS = 2 * 60_000L
        /** Окно, в котором повторный показ по тому же ключу отсекается. */
        const val DEDUPE_WINDOW_MS = 45_000L
    }
}
