package ru.garsario.garsario.core.calls.engine

/**
 * Контракт фонового сервиса звонка.
 */
interface CallServiceControl {
    /** Запускаем сервис с заголовком и типом медиа; [startedAt] — время начала звонка. */
    fun start(name: String?, video: Boolean, startedAt: Long)

    /** Обновляем заголовок и тип медиа. */
    fun update(name: String?, video: Boolean, startedAt: Long)

    /** Останавливаем сервис. */
    fun stop()

    /** Снимаем устаревшее. */
    fun cancelStale()
}
