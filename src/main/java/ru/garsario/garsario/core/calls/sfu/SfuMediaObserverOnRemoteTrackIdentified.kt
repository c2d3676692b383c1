/*
 * Records a remote track in the tracks map, keyed by track id, so that each mid is held by at most
 * one track. A new track on a mid that is already taken displaces the old entry. If the old entry
 * carried audio, it is muted on the given role's peer first. remapTracks runs after every change.
 */
package ru.garsario.garsario.core.calls.sfu

import ru.garsario.garsario.core.calls.engine.RtcVideo

internal suspend fun SfuMedia.onRemoteTrackIdentified(
    trackId: String,
    kind: String,
    mid: String,
    video: RtcVideo?,
    role: SfuRole,
) {
    // kind must be exactly "audio" or "video", and a blank id or one longer than 256 characters
    // throws IllegalArgumentException.
    require(trackId.isNotBlank() && trackId.length <= 256 && kind in setOf("audio", "video"))
    // An already-known id may always be re-identified; new ids stop at 1024 tracks.
    check(tracks.containsKey(trackId) || tracks.size < 1024)
    // Another track already bound to the same mid is replaced by this one.
    val replaced = tracks.entries.firstOrNull { (existing, track) ->
        existing != trackId && track.mid == mid
    }
    if (replaced != null) {
        // Audio of the displaced track is disabled before its entry is dropped.
        if (replaced.value.kind == "audio") useNative {
            peer(role).setRemoteAudioTrackEnabled(replaced.key, false)
        }
        tracks.remove(replaced.key)
    }
    tracks[trackId] = SfuMedia.Remote(mid, kind, video)
    remapTracks()
}
