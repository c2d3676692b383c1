package ru.garsario.garsario.core.calls.sfu

/**
 * Same fields as SfuSubscription, but the two types never compare equal.
 */
data class SfuTrackBinding(val userId: String, val source: SfuSource)
