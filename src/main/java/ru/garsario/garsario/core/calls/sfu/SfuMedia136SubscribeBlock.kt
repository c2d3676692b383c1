package ru.garsario.garsario.core.calls.sfu

internal suspend fun SfuMedia136.subscribeBlock(tracks: List<SfuSubscription136>) {
    require(tracks.size <= 64 && tracks.all { it.userId.sfuId136() })
    val selection = tracks.toSet()
    // Duplicates collapse in the set, so an unchanged selection returns before remapping or
    // sending.
    if (desired == selection) return
    desired = selection
    desiredDirty = true
    remapTracks()
    sendSubscription()
}
