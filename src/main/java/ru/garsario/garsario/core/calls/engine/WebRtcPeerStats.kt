package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * RTCPeerConnection.getStats под suspend. Возвращает список [RtcStat].
 */
internal suspend fun WebRtcBackend.WebRtcPeer.stats(): List<RtcStat> = suspendCancellableCoroutine { cont ->
    pc.getStats(StatsCallback(cont))
}
