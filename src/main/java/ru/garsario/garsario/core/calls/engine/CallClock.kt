package ru.garsario.garsario.core.calls.engine

/**
 * Wall-clock time source for the engine.
 */
fun interface CallClock {
    /**
     * Wall-clock time can jump if the device clock is changed.
     */
    fun now(): Long
}
