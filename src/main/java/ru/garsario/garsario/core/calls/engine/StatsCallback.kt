/*
 * Bridges a stats-report callback to a waiting coroutine: each delivered stat becomes an RtcStat
 * with a wire-string type, and the resulting list resumes the continuation.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.RTCStatsCollectorCallback
import dev.onvoid.webrtc.RTCStatsReport

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** RTCPeerConnection.getStats callback. RTCStats.type — enum RTCStatsType, не String; нормализуем в wire-строку. */
internal class StatsCallback(
    private val cont: CancellableContinuation<List<RtcStat>>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Any exception during conversion yields an empty list instead of failing the caller, so a
        // partial list is never returned.
        val out = runCatching {
            report.stats.values.map { stat ->
                RtcStat(
                    type = WebRtcBackend.getWire(stat.type),
                    id = stat.id,
                    attributes = stat.attributes ?: emptyMap(),
                )
            }
        }.getOrDefault(emptyList())
        if (cont.isActive) cont.resume(out)
    }
}
