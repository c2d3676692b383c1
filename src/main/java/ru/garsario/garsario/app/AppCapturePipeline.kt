package ru.garsario.garsario.app

import kotlinx.coroutines.sync.Mutex

/** Скрывает окно через hide на время захвата кадра и затем показывает его снова; одновременно идёт только один захват. */
class AppCapturePipeline {
    private val lock = Mutex()

    suspend fun <T> capture(
        hide: (Boolean) -> Unit,
        frame: suspend () -> Unit,
        grab: suspend () -> T,
        valid: () -> Boolean,
        discard: (T) -> Unit = {},
    ): T {
        // tryLock fails a second concurrent capture at once instead of queueing it.
        check(lock.tryLock()) { "Capture already running" }
        try {
            check(valid()) { "Capture context changed" }
            hide(true)
            // ждём два кадра после скрытия
            frame()
            frame()
            check(valid()) { "Capture context changed" }
            val payload = grab()
            // A payload grabbed while the context changed goes to discard before the error, so it
            // can be released.
            if (!valid()) {
                discard(payload)
                error("Capture context changed")
            }
            return payload
        } finally {
            try {
                hide(false)
            } finally {
                lock.unlock()
            }
        }
    }
}
