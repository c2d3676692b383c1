package ru.garsario.garsario.feature.chats.ui.media.prep

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Флаг одновременной подготовки/сжатия видео: занять слот может только
 * одна задача за раз.
 */
object VideoCompressLock {
    /**
     * compareAndSet lets only one caller take the slot. release() frees it for anyone, so only the
     * holder should call it.
     */
    private val busy = AtomicBoolean(false)

    /** Атомарно занимает слот. true — взято, false — кто-то уже подготавливает. */
    fun tryAcquire(): Boolean = busy.compareAndSet(false, true)

    /** Освобождает слот (идемпотентно). */
    fun release() = busy.set(false)

    /** Занят ли слот сейчас. */
    fun isBusy(): Boolean = busy.get()
}
