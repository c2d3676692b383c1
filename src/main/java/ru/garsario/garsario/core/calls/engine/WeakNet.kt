package ru.garsario.garsario.core.calls.engine

/*
 * Адаптация аудио под слабую сеть: ступени профиля Opus и правка SDP.
 */

// Ступени аудиопрофиля: битрейт Opus (бит/с) и ptime (мс), от самой экономной к самой высокой.
internal val AUDIO_STEPS = listOf(
    AudioStep(16000, 40),   // 0
    AudioStep(24000, 40),   // 1
    AudioStep(32000, 20),   // 2
    AudioStep(40000, 20),   // 3
)
internal const val AUDIO_START_STEP = 2           // стартовая ступень
internal const val AUDIO_BANDWIDTH_KBPS = 56      // b=AS: для аудио-секции
internal const val AUDIO_START_BPS = 32000        // начальный бюджет кодера (= steps[2])

/** Пропатчить аудио-m-секцию SDP: minptime/fec/dtx/битрейт/моно + ptime + bandwidth. */
internal fun tuneOpusForWeakNet(sdp: String, ptime: Int): String {
    // Keeps the input's line ending so the joined output uses the same one.
    val nl = if (sdp.contains("\r\n")) "\r\n" else "\n"
    val lines = sdp.split(Regex("\r\n|\n"))
    var pt: String? = null
    val rtpmap = Regex("^a=rtpmap:(\\d+) opus/48000")
    for (l in lines) {
        val m = rtpmap.find(l)
        if (m != null) { pt = m.groupValues[1]; break }
    }
    // Without an Opus rtpmap the SDP is returned unchanged.
    pt ?: return sdp
    // Caps the encoder at the top step, 40000 bps, so every lower step stays within it.
    val fmtp = "minptime=10;useinbandfec=1;usedtx=1;" +
        "maxaveragebitrate=${AUDIO_STEPS.last().bps};stereo=0;cbr=0"
    val out = ArrayList<String>(lines.size + 4)
    var inAudio = false
    for (line in lines) {
        when {
            line.startsWith("m=") -> { inAudio = line.startsWith("m=audio"); out.add(line) }
            inAudio && line.startsWith("c=") -> { out.add(line); out.add("b=AS:$AUDIO_BANDWIDTH_KBPS") }
            // Old b=AS, ptime and maxptime lines in the audio section are dropped; their
            // replacements are added after c= and after the Opus rtpmap.
            inAudio && (line.startsWith("b=AS:") || line.startsWith("a=ptime:") || line.startsWith("a=maxptime:")) -> { /* заменяются своими значениями */ }
            line.startsWith("a=rtpmap:$pt opus/48000") -> {
                out.add(line); out.add("a=ptime:$ptime"); out.add("a=maxptime:60")
            }
            line.startsWith("a=fmtp:$pt ") -> out.add("a=fmtp:$pt $fmtp")
            else -> out.add(line)
        }
    }
    return out.joinToString(nl)
}
