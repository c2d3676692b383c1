package ru.garsario.garsario.core.calls.engine

/** The platform WebRTC seam. */
interface RtcBackend {
    /** Creates a peer connection for [userId]. */
    fun createPeer(userId: String, ice: List<IceServerSpec>, events: RtcPeerEvents): RtcPeer

    /** Opens the local mic (+ camera if [video]); null when it can't be opened. */
    suspend fun openLocalMedia(video: Boolean): RtcLocalMedia?

    /** Screen sources available for sharing; empty by default. */
    suspend fun screenSources(): List<RtcScreenSource> = emptyList()
}
