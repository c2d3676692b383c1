package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.NetTroubleCause
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.ui.icons.XionIcons

val CallAudioDevice.title: String get() = when (type) {
    "speaker" -> "Громкая связь"
    "receiver" -> "В ухо"
    "wired" -> "Наушники"
    else -> DartCompat.trim(name).ifEmpty { "Bluetooth-гарнитура" }
}
/**
 * Order of precedence: own network trouble, then a busy microphone, then "restored". Nothing is
 * shown while either side has the call on hold.
 */
fun netBanner(s: CallEngineState, mic: MicState, showRestored: Boolean): NetBanner? {
    if (s.onHold || s.heldByPeer) return null
    // Media and Unknown causes never show the own-trouble banner. A busy mic or "restored" can
    // still show in that case.
    val quiet = s.netTroubleCause == NetTroubleCause.Media || s.netTroubleCause == NetTroubleCause.Unknown
    if (!quiet && (s.phase == CallPhase.Recovering || s.phase == CallPhase.NetLost)) return NetBanner(NetBannerKind.Mine, CallTexts.troubleIcon(s.netTroubleCause), CallTexts.troubleText(s.netTroubleCause, CallTexts.phaseTextOf(s)))
    if (mic.takenByOther) return if (mic.inPhoneCall) NetBanner(NetBannerKind.Mic, XionIcons.micOff, "Микрофон занят телефонным разговором — вас не слышно") else NetBanner(NetBannerKind.Mic, XionIcons.micOff, "Микрофон занят другим приложением — вас не слышно")
    if (showRestored) return NetBanner(NetBannerKind.Restored, XionIcons.checkCircle, "Связь восстановлена")
    return null
}
fun netTrouble(s: CallEngineState): Boolean {
    if (s.onHold || s.heldByPeer) return false
    // Unlike netBanner, peer recovery also counts, and the trouble cause is ignored.
    return s.phase == CallPhase.Recovering || s.phase == CallPhase.NetLost || s.peerRecovering
}
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // mod keeps both remainders non-negative for negative n. Examples: 1 and 21 take one, 3 takes
    // few, 12 and 25 take many.
    val m100 = n.mod(100); val m10 = n.mod(10)
    return when { m100 in 11..14 -> many; m10 == 1 -> one; m10 in 2..4 -> few; else -> many }
}
