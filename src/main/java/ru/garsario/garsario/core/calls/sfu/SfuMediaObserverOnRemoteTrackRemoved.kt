/*
 * Drops a remote track by id, then calls remapTracks.
 */
package ru.garsario.garsario.core.calls.sfu

internal suspend fun SfuMedia.onRemoteTrackRemoved(trackId: String) {
    // An unknown id removes nothing, but tracks are still remapped.
    tracks.remove(trackId)
    remapTracks()
}
