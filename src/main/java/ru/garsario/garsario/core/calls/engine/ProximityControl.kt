package ru.garsario.garsario.core.calls.engine

/**
 * Включает и выключает датчик приближения.
 */
interface ProximityControl {
    /**
     * true turns the proximity sensor on, false turns it off.
     */
    fun set(on: Boolean)
}
