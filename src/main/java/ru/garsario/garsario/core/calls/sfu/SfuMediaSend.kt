/*
 * Wraps an SfuMedia as a no-argument Boolean function.
 */
package ru.garsario.garsario.core.calls.sfu

/** Bound reference to [SfuMedia.isLive]. */
internal class SfuMediaSend(
    private val receiver: SfuMedia,
) : () -> Boolean {
    /**
     * Each call asks the receiver again, so results track its current state.
     */
    override fun invoke(): Boolean = receiver.isLive()
}
