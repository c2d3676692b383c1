package ru.garsario.garsario.core.calls.sfu

/**
 * Same fields as SfuSubscription136, but the two types never compare equal.
 */
data class SfuTrackBinding136(val userId: String, val source: SfuSource136)
