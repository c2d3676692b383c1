package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.vector.ImageVector
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.core.calls.engine.NetTroubleCause
import ru.garsario.garsario.core.calls.engine.WaitingCall
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.ui.icons.XionIcons
import java.time.Duration
import java.time.Instant
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.util.DartCompat

/**
 * All on-screen copy of the call window, in one place rather than scattered
 * through the composables.
 */
internal object CallTexts {

    /** Phase caption before any talk timer exists. */
    fun phaseText(phase: CallPhase, initiator: Boolean): String = when (phase) {
        // Only this phase wording depends on whether we placed the call or are joining it.
        CallPhase.Reaching -> if (initiator) "Отправляем вызов…" else "Подключаемся к звонку…"
        CallPhase.Ringing -> "Вызов…"
        CallPhase.Connecting -> "Соединяем…"
        CallPhase.Talking -> "Разговор"
        CallPhase.Recovering -> "Плохая связь, восстанавливаем…"
        CallPhase.NetLost -> "Связь потеряна, восстанавливаем…"
    }

    /** Caption when the engine's own phase text is blank. */
    fun phaseTextOf(s: CallEngineState): String =
        s.phaseText.ifBlank { phaseText(s.phase, s.initiator) }

    /**
     * The status line: the last error if any, the talk timer while talking,
     * otherwise the phase caption.
     */
    fun statusLine(s: CallEngineState, now: Instant): StatusLine {
        // An error outranks every other state, so a failing call never shows a running timer or a
        // phase caption instead of the message.
        s.lastError?.let { return StatusLine(it, error = true) }
        val started = s.talkStartedAt
        if (s.phase == CallPhase.Talking && started != null) {
            // A clock skew must never show a negative timer.
            val talk = Duration.between(started, now).let { if (it.isNegative) Duration.ZERO else it }
            return StatusLine(RuFormats.callTimer(talk), error = false)
        }
        return StatusLine(phaseTextOf(s), error = false)
    }

    /**
     * Caution text for a specific network trouble. Falls back to the phase
     * caption when the cause is media or unknown.
     */
    fun troubleText(cause: NetTroubleCause, phaseText: String): String =
        when (cause) {
            NetTroubleCause.NoNetwork -> "Нет интернета на вашем компьютере"
            NetTroubleCause.SwitchingNetwork -> "Компьютер меняет сеть — подождите"
            NetTroubleCause.NoServer -> "Нет связи с сервером — восстанавливаем"
            // These two causes share the passed-in caption, but troubleIcon still gives them
            // different icons.
            NetTroubleCause.Media, NetTroubleCause.Unknown -> phaseText
        }

    /** Icon for the same troubles. */
    fun troubleIcon(cause: NetTroubleCause): ImageVector = when (cause) {
        NetTroubleCause.NoNetwork -> XionIcons.signalCellularOff
        NetTroubleCause.SwitchingNetwork -> XionIcons.syncProblem
        NetTroubleCause.NoServer -> XionIcons.cloudOff
        NetTroubleCause.Media -> XionIcons.linkOff
        NetTroubleCause.Unknown -> XionIcons.wifiOff
    }

    /** The route button's icon: where the sound goes now. */
    fun routeIcon(s: CallEngineState): ImageVector = when {
        // A selected device of a known type always decides the icon. The flags below are read only
        // when the type is null or unrecognised.
        s.selectedAudioDevice?.type == "speaker" -> XionIcons.volumeUp
        s.selectedAudioDevice?.type == "receiver" -> XionIcons.hearing
        s.selectedAudioDevice?.type == "wired" -> XionIcons.headset
        s.selectedAudioDevice?.type == "bluetooth" -> XionIcons.bluetoothAudio
        // Fallback when no device of a known type is selected.
        s.bluetoothOn -> XionIcons.bluetoothAudio
        s.speakerOn -> XionIcons.volumeUp
        else -> XionIcons.hearing
    }

    /** The route button's caption: which device the sound arrives at. */
    fun routeLabel(s: CallEngineState): String = when {
        // This branch order must stay the same as in routeIcon, or the button's icon and caption
        // will name different devices.
        s.selectedAudioDevice?.type == "speaker" -> "Динамик"
        s.selectedAudioDevice?.type == "receiver" -> "В ухо"
        s.selectedAudioDevice?.type == "wired" -> "Наушники"
        s.selectedAudioDevice?.type == "bluetooth" -> "Bluetooth"
        s.bluetoothOn -> "Bluetooth"
        s.speakerOn -> "Динамик"
        else -> "В ухо"
    }

    /** Icon of a real output device, by its kind. */
    fun deviceIcon(d: CallAudioDevice): ImageVector = when {
        // A device that reports several kinds gets the first match: speaker, then wired, then
        // Bluetooth.
        d.isSpeaker() -> XionIcons.volumeUp
        d.isWired() -> XionIcons.headset
        d.isBluetooth() -> XionIcons.bluetoothAudio
        else -> XionIcons.hearing
    }

    /** Spoken description of a tile: the name, plus speaking/muted state for joined peers. */
    fun tileSpeech(t: CallTile): String = buildString {
        append(t.name)
        // Pending tiles are read by name only. Speaking and muted states apply only to joined
        // peers.
        if (t.pending == null) {
            // A muted peer is never announced as speaking, so it reads as "имя, микрофон
            // выключен".
            if (t.speaking && !t.muted) append(", говорит")
            if (t.muted) append(", микрофон выключен")
        }
    }

    /** Shown when screen sharing cannot get the list of screens and windows. */
    const val SCREEN_SHARE_UNAVAILABLE =
        "Показ экрана недоступен: Windows не отдала список экранов и окон"

    /**
     * The group call's status line: while talking, the normal timer is
     * prefixed with the participant count.
     */
    fun groupStatusLine(s: CallEngineState, now: Instant): StatusLine {
        val base = statusLine(s, now)
        // This condition matches the timer branch of statusLine. The count is added only when the
        // base text is the timer, never to an error or a phase caption.
        return if (!base.error && s.phase == CallPhase.Talking && s.talkStartedAt != null)
            // The 1 is the local user. With two entries in peers, this gives "3 участника · "
            // followed by the timer text.
            StatusLine("${participants(1 + s.peers.size)} · ${base.text}", error = false)
        else base
    }

    /** "3 участника" with the right Russian plural. */
    fun participants(count: Int): String =
        "$count " + ruPlural(count, "участник", "участника", "участников")

    /**
     * With female null the gender is unknown, so both verb forms are shown. With joined false the
     * text is the leaving form.
     */
    fun peerNotice(joined: Boolean, female: Boolean? = null): String = when {
        joined && female == true -> "Подключилась"
        joined && female == false -> "Подключился"
        joined -> "Подключился(-ась)"
        female == true -> "Вышла"
        female == false -> "Вышел"
        else -> "Вышел(-ла)"
    }

    /** One group participant's link quality in plain words. */
    fun peerLinkLine(grade: LinkGrade): String {
        val word = when (grade) {
            LinkGrade.Good -> "хорошая"
            LinkGrade.Weak -> "средняя"
            LinkGrade.Broken -> "плохая"
            // Ringing and Unknown both mean the link has no measurement yet.
            LinkGrade.Ringing, LinkGrade.Unknown -> "пока измеряем"
        }
        return "Связь с этим участником: $word"
    }

    /** A second call rings in: "Ещё звонок: Имя" / "Видеозвонок: …". */
    fun waitingTitle(w: WaitingCall): String =
        if (w.video) "Видеозвонок: ${w.callerName}" else "Ещё звонок: ${w.callerName}"

    const val AUDIO_PICKER_TITLE = "Куда выводить звук"

    /** The user is already in a call. */
    const val ALREADY_IN_CALL = "Вы уже разговариваете — сначала завершите этот звонок"

    /** "Позвали ещё раз: Имя" — the note the re-called pending row shows. */
    fun reinvited(name: String): String = "Позвали ещё раз: $name"

    /** Switching to an output device failed. */
    fun switchFailed(device: CallAudioDevice): String =
        "Не получилось переключить на «${device.title}»"

    /** The output device list could not be obtained. */
    const val NO_AUDIO_DEVICES = "Не удалось получить список устройств звука"

    /** What a pending peer shows. */
    fun pendingLabel(p: InvitedPeer): String = when {
        // Declined is checked before noAnswer, so a peer with both flags shows "Отказался".
        p.declined -> "Отказался"
        p.noAnswer -> "Не ответил"
        else -> "Ожидаем ответа…"
    }

    /** Hold banner: who put the call on hold, and whether you are heard. */
    fun holdBanner(mine: Boolean, group: Boolean): String = when {
        // When the other side holds the call, the group flag has no effect on the text.
        !mine -> "Собеседник поставил разговор на удержание"
        group -> "Звонок на удержании — вас не слышат"
        else -> "Звонок на удержании — собеседник вас не слышит"
    }

    /** Hint under the hold banner. */
    fun holdHint(mine: Boolean): String =
        if (mine) "Нажмите «Продолжить» внизу"
        else "Подождите, собеседник скоро вернётся"

    /** Hint that moving the mouse brings back the buttons. */
    const val CHROME_HINT = "Пошевелите мышью — кнопки"

    const val NO_ANSWER = "Не отвечает"

    const val MIC_PHONE_CALL = "Микрофон занят телефонным разговором — вас не слышно"

    const val MIC_OTHER_APP = "Микрофон занят другим приложением — вас не слышно"

    const val ROOM_FULL = "В звонке уже максимум участников"

    const val NO_MEDIA_ACCESS =
        "Нет доступа к микрофону. Разрешите в «Параметры → Конфиденциальность и защита → Микрофон» и позвоните снова."

    const val RESTORED = "Связь восстановлена"

    /** The waiting-call note to the user. */
    const val WAITING_NOTE =
        "Можно удержать нынешний разговор или добавить звонящего в него."

}

val CallAudioDevice.title: String get() = when (type) {
    "speaker" -> "Громкая связь"
    "receiver" -> "В ухо"
    "wired" -> "Наушники"
    else -> DartCompat.trim(name).ifEmpty { "Bluetooth-гарнитура" }
}
/**
 * Order of precedence: no server before the call is joined, own network trouble, the server lost
 * while talking, then a busy microphone, then "restored". Nothing is shown while either side has
 * the call on hold.
 */
fun netBanner(s: CallEngineState, mic: MicState, showRestored: Boolean): NetBanner? {
    if (s.onHold || s.heldByPeer) return null
    if (s.active && !s.signalingAlive && !s.serverAcked) return NetBanner.Blocked(if (s.initiator) CallOperation.START else CallOperation.ACCEPT)
    // Media and Unknown causes never show the own-trouble banner. A busy mic or "restored" can
    // still show in that case.
    val quiet = s.netTroubleCause == NetTroubleCause.Media || s.netTroubleCause == NetTroubleCause.Unknown
    if (!quiet && (s.phase == CallPhase.Recovering || s.phase == CallPhase.NetLost)) return NetBanner(NetBannerKind.Mine, CallTexts.troubleIcon(s.netTroubleCause), CallTexts.troubleText(s.netTroubleCause, CallTexts.phaseTextOf(s)))
    if (!s.signalingAlive && s.phase == CallPhase.Talking) return NetBanner.Disconnected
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
