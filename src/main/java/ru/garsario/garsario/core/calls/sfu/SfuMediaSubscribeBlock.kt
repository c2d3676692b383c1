/*
 * Replaces the desired subscription set and marks it dirty, then remaps tracks before sending the
 * subscription. It takes at most 64 entries, and every userId must pass sfuId.
 */
package ru.garsario.garsario.core.calls.sfu

internal suspend fun SfuMedia.subscribeBlock(tracks: List<SfuSubscription>) {
    require(tracks.size <= 64 && tracks.all { it.userId.sfuId() })
    val selection = tracks.toSet()
    // Duplicates collapse in the set, so an unchanged selection returns before remapping or
    // sending.
    if (desired == selection) return
    desired = selection
    desiredDirty = true
    remapTracks()
    sendSubscription()
}
