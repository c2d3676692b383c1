package ru.garsario.garsario.ui.platform.video

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javafx.application.Platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.garsario.garsario.core.log.Log

/**
 * Общий запуск JavaFX toolkit. Один раз на процесс:
 * повторный вызов `Platform.startup` бросает `IllegalStateException`.
 */
object JavaFx {

    private val lock = Mutex()

    @Volatile
    private var state: Boolean? = null

    /**
     * Подгружает JavaFX для процесса JVM, потокобезопасно и ровно один раз.
     * Возвращает `true`, если toolkit поднялся, иначе `false`; результат запоминается.
     */
    suspend fun ensureStarted(): Boolean {
        state?.let { return it }
        lock.withLock {
            // Check again under the lock, because another caller may have stored a result while
            // this one waited; otherwise startup would run twice.
            state?.let { return it }
            // start() can block for up to 15 seconds, so it runs on the IO dispatcher rather than
            // the caller's thread.
            val started = withContext(Dispatchers.IO) { start() }
            // A false result is stored too, so a failed or timed-out startup is never retried.
            state = started
            return started
        }
    }

    /** Блокирует вызывающий поток, пока toolkit не поднимется (или не истечёт таймаут). */
    internal fun start(): Boolean {
        // Программную растеризацию можно переопределить через -Dxion.prism.order.
        // Ставим до старта toolkit, чтобы его увидел.
        val order = System.getProperty("xion.prism.order") ?: "sw"
        System.setProperty("prism.order", order)
        System.setProperty("javafx.verbose", "false")

        val startedAt = System.nanoTime()
        return runCatching {
            val ready = CountDownLatch(1)
            try {
                Platform.startup { ready.countDown() }
            } catch (_: IllegalStateException) {
                // Toolkit уже жив — кто-то другой сюда уже постучался.
                ready.countDown()
            }
            // Платформа не должна гасить приложение, когда уходит последнее окно.
            Platform.setImplicitExit(false)
            // Returns false if the toolkit has not signalled within 15 seconds.
            val ok = ready.await(15, TimeUnit.SECONDS)
            Log.i(TAG, "JavaFX ${if (ok) "запущен" else "не ответил"} за ${(System.nanoTime() - startedAt) / 1_000_000} мс")
            ok
        }.onFailure { e ->
            Log.w(TAG, "JavaFX не запустился: ${e.javaClass.simpleName}: ${e.message}")
        }.getOrDefault(false)
    }

    /** Запускает [block] в FX-потоке, выполняя сразу, если вызвали уже из него. */
    fun run(block: () -> Unit) {
        // Off the FX thread the block is only queued, so this returns before it runs.
        if (Platform.isFxApplicationThread()) block() else Platform.runLater(block)
    }

    private const val TAG = "XionVideo"
}
