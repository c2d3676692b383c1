/*
 * Supplies the current time in milliseconds through its single method, nowMs.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

/**
 * A fun interface, so any lambda returning milliseconds can act as the clock.
 */
fun interface YouTubeClock {
    fun nowMs(): Long
}
