package ru.garsario.garsario.core.calls.sfu

/** Bound reference to [SfuMedia136.isLive]. */
internal class SfuMedia136Send(
    private val receiver: SfuMedia136,
) : () -> Boolean {
    /**
     * Evaluated on every call, so it reports current liveness rather than liveness at
     * construction.
     */
    override fun invoke(): Boolean = receiver.isLive()
}
