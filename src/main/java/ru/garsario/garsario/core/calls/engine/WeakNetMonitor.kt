/*
 * Polls a peer connection's statistics once every TICK_MS and turns them into link-quality
 * judgements for a voice call. Each tick reads audio loss and round-trip time, the chosen ICE
 * candidate pair and the inbound packet count. It then publishes a LinkProbe and runs a counter
 * with separate up and down thresholds that moves step through AUDIO_STEPS, optionally capping the
 * sender's audio bitrate. start registers the monitor with the hub and stop unregisters it and
 * resets the state; both, like decide, end with hub.sync so the hub sees the latest values.
 */
package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WeakNetMonitor(
    private val pc: RtcPeer,
    val adapt: Boolean,
    private val hub: WeakNetHub,
    private val receiverLog: (String) -> Unit = {}
) {
    private var job: Job? = null

    // Cycles through 0..9 and advances only on ticks whose stats loop completes, so a receiver
    // sample is taken on one completed tick in ten.
    private var receiverTicks: Int = 0
    private var previousReceiver: AudioReceiverSample? = null
    private var previousPath: VoicePath = VoicePath.Unknown

    // Starts at 2, and poorLink is true whenever the step is below 2.
    var step: Int = 2
        private set
    private var bad = 0
    private var good = 0
    var poorLink: Boolean = false
        private set
    var probe: LinkProbe = LinkProbe()
        private set

    private var lastPacketsIn: Double? = null
    private var silentTicks = 0

    private var strainBad = 0
    private var strainGood = 0
    private var strained = false

    fun start(scope: CoroutineScope) {
        // Repeated calls are ignored while a polling job exists; stop clears job so the monitor
        // can be started again.
        if (job != null) return
        hub.add(this)
        job = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                tick()
            }
        }
    }

    suspend fun tick() {
        // Cancellation is rethrown so stopping the job still ends the loop; any other failure
        // skips this tick with all counters left as they were.
        val stats = try { pc.stats() } catch (e: CancellationException) { throw e } catch (_: Throwable) { return }
        try {
            var fractionLost: Double? = null
            var rttSeconds: Double? = null
            var packetsIn: Double? = null
            var selectedPairId: String? = null
            val pairs = HashMap<String, Map<String, Any?>>()
            val candTypes = HashMap<String, String>()

            for (stat in stats) {
                val v = stat.values
                val kind = v["kind"] ?: v["mediaType"]
                // A stat with no string kind or mediaType is treated as audio.
                val isAudio = kind !is String || kind == "audio"
                when {
                    stat.type == "remote-inbound-rtp" && isAudio -> {
                        (v["fractionLost"] as? Number)?.let { n ->
                            val d = n.toDouble()
                            // Values above 1 are treated as 8-bit fixed-point fractions
                            fractionLost = if (d > 1.0) d / 256.0 else d
                        }
                        (v["roundTripTime"] as? Number)?.let { rttSeconds = it.toDouble() }
                    }
                    stat.type == "inbound-rtp" && isAudio -> {
                        (v["packetsReceived"] as? Number)?.let { packetsIn = it.toDouble() }
                        // The first sample only sets the baseline; later samples log their
                        // difference from the previous one.
                        if (kind == "audio" && receiverTicks % 10 == 0) {
                            val sample = AudioReceiverSample.read(stat.id, v)
                            previousReceiver?.difference(sample)?.let { receiverLog(it) }
                            previousReceiver = sample
                        }
                    }
                    stat.type == "transport" -> {
                        (v["selectedCandidatePairId"] as? String)?.takeIf { it.isNotEmpty() }?.let { selectedPairId = it }
                    }
                    stat.type == "candidate-pair" -> pairs[stat.id] = v
                    stat.type == "local-candidate" || stat.type == "remote-candidate" -> {
                        (v["candidateType"] as? String)?.let { candTypes[stat.id] = it }
                    }
                }
            }

            // The remote report's RTT is preferred; the candidate pair's value is the fallback,
            // and both become milliseconds, e.g. 0.25 s gives 250 ms.
            val rttMs = (rttSeconds?.times(1000.0))
                ?: selectedPair(pairs, selectedPairId)?.get("currentRoundTripTime")?.let { (it as? Number)?.toDouble()?.times(1000.0) }
            receiverTicks = (receiverTicks + 1) % 10

            val path = pathOf(pairs, candTypes, selectedPairId)
            if (previousPath != path) {
                receiverLog("receiver ICE ${previousPath.name} → ${path.name}")
                previousPath = path
            }
            val arriving = arriving(packetsIn)
            val strain = strain(fractionLost, rttMs)
            probe = LinkProbe(fractionLost, rttMs, path, arriving, strain)
            decide(fractionLost, rttSeconds)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
        }
    }

    private fun selectedPair(
        pairs: Map<String, Map<String, Any?>>,
        selectedPairId: String?
    ): Map<String, Any?>? {
        selectedPairId?.let { pairs[it] }?.let { return it }
        // Without a transport-selected id, falls back to the first pair flagged selected, or
        // nominated with no state or a succeeded state.
        return pairs.values.firstOrNull { (it["selected"] == true) || (it["nominated"] == true && (it["state"] == null || it["state"] == "succeeded")) }
    }

    private fun pathOf(
        pairs: Map<String, Map<String, Any?>>,
        candTypes: Map<String, String>,
        selectedPairId: String?
    ): VoicePath {
        val pair = selectedPair(pairs, selectedPairId) ?: return VoicePath.Unknown
        val local = (pair["localCandidateId"] as? String)?.let { candTypes[it] }
        val remote = (pair["remoteCandidateId"] as? String)?.let { candTypes[it] }
        return when {
            // Relay wins if either side relays; Direct needs both candidate types known.
            local == "relay" || remote == "relay" -> VoicePath.Relay
            local != null && remote != null -> VoicePath.Direct
            else -> VoicePath.Unknown
        }
    }

    // A missing count or the first reading keeps the previous verdict. A changed count means true
    // at once. Two unchanged readings in a row mean false, e.g. 100, 100 keeps the old value and a
    // third 100 gives false.
    private fun arriving(packetsIn: Double?): Boolean? {
        if (packetsIn == null) return probe.voiceArriving
        val previous = lastPacketsIn
        lastPacketsIn = packetsIn
        if (previous == null) return probe.voiceArriving
        if (packetsIn != previous) {
            silentTicks = 0
            return true
        }
        if (silentTicks < 2) silentTicks++
        return if (silentTicks >= 2) false else probe.voiceArriving
    }

    // Works in milliseconds. Four strained ticks set strained and six healthy ticks clear it; a
    // middle reading such as 4% loss changes neither counter.
    private fun strain(loss: Double?, rttMs: Double?): Boolean {
        val isStrained = (loss != null && loss > 0.05) || (rttMs != null && rttMs > 400.0)
        val isHealthy = (loss == null || loss < 0.03) && (rttMs == null || rttMs < 300.0)
        when {
            isStrained -> { strainBad = (strainBad + 1).coerceAtMost(DOWN_AFTER); strainGood = 0 }
            isHealthy -> { strainGood = (strainGood + 1).coerceAtMost(6); strainBad = 0 }
        }
        when {
            strainBad >= DOWN_AFTER -> strained = true
            strainGood >= 6 -> strained = false
        }
        return strained
    }

    // rtt here is in seconds and comes only from the remote report, with no candidate-pair
    // fallback. Middle readings decay both counters by one. Example: at step 2, four bad ticks in
    // a row drop it to step 1, set poorLink and zero the counters, so four more bad ticks are
    // needed for the next drop.
    private fun decide(loss: Double?, rtt: Double?) {
        val isBad = (loss != null && loss > 0.05) || (rtt != null && rtt > 0.5)
        val isGood = (loss == null || loss < 0.02) && (rtt == null || rtt < 0.3)
        when {
            isBad -> { good = 0; bad = (bad + 1).coerceAtMost(DOWN_AFTER) }
            isGood -> { bad = 0; good = (good + 1).coerceAtMost(UP_AFTER) }
            else -> { if (bad > 0) bad--; if (good > 0) good-- }
        }
        var next = step
        when {
            bad >= DOWN_AFTER && step > 0 -> next = step - 1
            good >= UP_AFTER && step < AUDIO_STEPS.size - 1 -> next = step + 1
        }
        poorLink = next < 2
        if (next != step) {
            step = next
            bad = 0
            good = 0
            if (adapt) pc.capAudioBitrate(AUDIO_STEPS[step].bps)
        }
        hub.sync()
    }

    // The next packet count only re-establishes a baseline, so voiceArriving stays unknown until a
    // later reading compares against it.
    fun forgetSilence() {
        lastPacketsIn = null
        silentTicks = 0
        probe = probe.copy(voiceArriving = null)
    }

    // Restores every counter and the probe to their starting values before syncing the hub.
    fun stop() {
        job?.cancel()
        job = null
        hub.remove(this)
        step = 2
        bad = 0
        good = 0
        poorLink = false
        probe = LinkProbe()
        lastPacketsIn = null
        silentTicks = 0
        strainBad = 0
        strainGood = 0
        strained = false
        hub.sync()
    }

    companion object {
        const val TICK_MS = 1_000L
        const val DOWN_AFTER = 4
        const val UP_AFTER = 10
    }
}
