package ru.garsario.garsario.ui.platform

/**
 * Аналог стека back-коллбэков Android. Handler заносит колбэк; по "назад" вызываем
 * самый верхний **включённый**, поэтому вложенные экраны перехватывают Back первыми,
 * а корневой стоит на дне.
 */
class BackDispatcher {
    private class Entry(val enabled: () -> Boolean, val onBack: () -> Unit)

    private val entries = ArrayList<Entry>()

    /**
     * The entry itself is the removal token; Entry keeps default equals, so removal goes by
     * identity.
     */
    internal fun add(enabled: () -> Boolean, onBack: () -> Unit): Any {
        val e = Entry(enabled, onBack)
        synchronized(entries) { entries.add(e) }
        return e
    }

    internal fun remove(token: Any) {
        synchronized(entries) { entries.remove(token) }
    }

    /** Вызвать самый верхний включённый обработчик. true, если кто‑то обработал. */
    fun dispatch(): Boolean {
        // The newest enabled entry wins; enabled() runs under the lock, onBack after it is
        // released.
        val handler = synchronized(entries) { entries.lastOrNull { it.enabled() } }
        handler?.onBack?.invoke() ?: return false
        return true
    }
}
