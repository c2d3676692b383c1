package ru.garsario.garsario.core.calls.engine

/** Управление звуками звонка (ringback/beep). */
interface CallSoundControl {
    /**
     * These are start/stop pairs; the interface holds no state, so callers must pair them.
     */
    fun ringbackStart()
    fun ringbackStop()
    fun lostBeepStart()
    fun lostBeepStop()
    /** Одноразовый тон отбоя. */
    fun hangupTone()
    /** Одноразовый тон установления связи. По умолчанию ничего не делает. */
    fun connectTone() {}

    /** Одноразовый тон «линия занята». По умолчанию — тон отбоя. */
    fun busyTone() { hangupTone() }
}
