package ru.garsario.garsario.feature.calls.screen.link

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.engine.NetTroubleCause
import ru.garsario.garsario.core.calls.engine.VoicePath
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.util.DartCompat

/**
 * Срез сетевого состояния звонка для экрана сигнала.
 * Создаётся из [CallEngineState] чистым фабричным методом [of]; сам ничего не
 * меряет.
 *
 * Два уровня:
 *  - [signalNear] — связь телефона с нашим сервером: жив ли
 *    канал установки звонка;
 *  - [nodes] — по одному блоку на СОБЕСЕДНИКА с ЕГО звеном связи.
 *
 * Общая оценка [overall] — ХУДШЕЕ звено.
 */
data class CallLinkReport(
    /** Связь телефона с нашим сервером. */
    val signalNear: LinkGrade,

    /** Короткое пояснение к [signalNear] на русском. */
    val signalNote: String,

    /**
     * Подпись собеседника: имя единственного собеседника, иначе нейтральное
     * «Собеседник». При группе — «Собеседники (N)».
     */
    val peerLabel: String,
    /** Узлы отчёта — по одному на собеседника (без собеседников — один узел-заглушка). */
    val nodes: List<PeerNode>,
    /** Качество ГОЛОСА до каждого собеседника. */
    val voice: List<VoiceLeg>,
    /** Узкий голосовой канал. */
    val narrowChannel: Boolean,

    /** Наш телефон: есть ли сеть. */
    val selfGrade: LinkGrade,
    /** Наш сервер: принял ли вызов. */
    val serverGrade: LinkGrade,
    /** Тип сети; null — сеть не определена. */
    val net: NetKind?,
    /** Все голосовые звенья идут напрямую ([VoicePath.Direct]). */
    val serverIdle: Boolean,
) {
    /** Сигнал до собеседников — худший из узлов; без узлов — Unknown. */
    val signalFar: LinkGrade
        get() {
            if (nodes.isEmpty()) return LinkGrade.Unknown
            // Starting from Good means nodes that are all Good give Good.
            var acc = LinkGrade.Good
            for (node in nodes) {
                acc = worst(acc, node.line)
            }
            return acc
        }

    /**
     * Общая связь = ХУДШЕЕ звено. Без голосовых звеньев — худшее из ближнего
     * и дальнего сигнала.
     */
    val overall: LinkGrade
        get() {
            // This happens only with no peers. The far side then comes from the placeholder node's
            // Unknown line.
            if (voice.isEmpty()) return worst(signalNear, signalFar)
            val voiceGrade = voice.fold(LinkGrade.Good) { acc, leg -> worst(acc, leg.grade) }
            // Узкий канал не даёт считать связь хорошей.
            if (voiceGrade == LinkGrade.Good && narrowChannel) return LinkGrade.Weak
            return voiceGrade
        }

    companion object {
        /** Собрать отчёт из состояния звонка. [poorLink] — узкий канал (по умолчанию [CallEngineState.poorLink]). */
        fun of(call: CallEngineState, poorLink: Boolean = call.poorLink): CallLinkReport {
            // NoNetwork is checked before NoServer, so a phone without network is never reported
            // as a server problem. The same flag also sets `selfGrade` to Broken.
            val noNet = call.netTroubleCause == NetTroubleCause.NoNetwork
            val signalNear = when {
                noNet -> LinkGrade.Broken
                call.netTroubleCause == NetTroubleCause.NoServer -> LinkGrade.Broken
                call.serverAcked -> LinkGrade.Good
                else -> LinkGrade.Unknown
            }
            val signalNote = when {
                noNet -> "На телефоне нет сети — позвонить и согласовать не получится"
                call.netTroubleCause == NetTroubleCause.NoServer ->
                    "Нет связи с нашим сервером — восстанавливаем"
                // The empty-peers note is reached only after the server has acknowledged the call.
                !call.serverAcked -> "Отправляем вызов — сервер пока не ответил"
                call.peers.isEmpty() -> "Вызов принят сервером, ждём собеседника"
                else -> "Вызов и согласование проходят"
            }

            // Качество ГОЛОСА до каждого собеседника.
            val voice = call.peers.map { legOf(call, it) }
            val peerLabel = when {
                // A name that is blank after trimming falls back to the neutral label.
                call.peers.size == 1 -> call.peers.first().name?.let { DartCompat.trim(it) }?.takeIf { it.isNotEmpty() }
                    ?: "Собеседник"
                call.peers.isEmpty() -> "Собеседник"
                else -> "Собеседники (${call.peers.size})"
            }

            // Узлы РОВНО по настоящим собеседникам.
            val nodes = call.peers.mapIndexed { i, peer ->
                val leg = voice.getOrNull(i)
                PeerNode(
                    initialsOf(peer.name),
                    leg?.name ?: "Собеседник",
                    // Пир потерян сервером → красное; иначе оценка голоса.
                    when {
                        // A peer lost by the server is Broken on both grades, whatever its voice
                        // leg says.
                        peer.serverLost -> LinkGrade.Broken
                        leg != null -> leg.grade ?: LinkGrade.Good
                        else -> LinkGrade.Good
                    },
                    when {
                        peer.serverLost -> LinkGrade.Broken
                        call.serverAcked -> LinkGrade.Good
                        else -> LinkGrade.Unknown
                    },
                )
            }.ifEmpty {
                listOf(
                    PeerNode(
                        "?",
                        "Собеседник",
                        LinkGrade.Unknown,
                        // Сервер принял вызов — собеседнику звонят; иначе неизвестно.
                        if (call.serverAcked) LinkGrade.Ringing else LinkGrade.Unknown,
                    )
                )
            }

            // This depends only on the acknowledgement, not on `netTroubleCause`.
            val serverGrade = if (call.serverAcked) LinkGrade.Good else LinkGrade.Unknown
            return CallLinkReport(
                signalNear = signalNear,
                signalNote = signalNote,
                peerLabel = peerLabel,
                nodes = nodes,
                voice = voice,
                narrowChannel = poorLink,
                selfGrade = if (noNet) LinkGrade.Broken else LinkGrade.Good,
                serverGrade = serverGrade,
                net = call.netKind,
                serverIdle = call.peers.isNotEmpty() && voice.all { it.path == VoicePath.Direct },
            )
        }

        /**
         * Качество связи с одним собеседником.
         */
        internal fun legOf(call: CallEngineState, c: CallPeer): VoiceLeg {
            val name = c.name?.let { DartCompat.trim(it) }?.takeIf { it.isNotEmpty() } ?: "Собеседник"
            val p = c.probe
            val connected = c.connectionState == "connected"
            // Any other state that is not "connected" falls through to the Unknown "connecting"
            // branch.
            val dead = c.connectionState == "failed" ||
                c.connectionState == "closed" ||
                c.connectionState == "disconnected"
            val silent = p?.voiceArriving == false

            // Проверки идут по убыванию важности.
            // Мут/холд собеседника или наш холд — тишина по своей воле, а не «голоса нет».
            val intentionalSilence = c.remoteMuted || c.remoteHold || call.onHold

            val grade: LinkGrade
            val note: String
            // The first matching branch wins, so the order sets priority. A leg on hold is Good
            // even when no voice arrives, and a dead connection is Broken whatever the probe says.
            when {
                dead -> {
                    grade = LinkGrade.Broken; note = "Голос до собеседника не проходит — восстанавливаем"
                }
                !connected -> {
                    grade = LinkGrade.Unknown; note = "Соединяемся — пока судить не по чему"
                }
                c.remoteHold -> {
                    grade = LinkGrade.Good; note = "Соединение есть, собеседник поставил разговор на удержание"
                }
                // A missing probe never counts as silence; only an explicit `voiceArriving ==
                // false` does. Mute or hold on either side keeps silence from being graded Broken.
                silent && !intentionalSilence -> {
                    grade = LinkGrade.Broken; note = "Соединение есть, а звук от собеседника не приходит"
                }
                c.remoteRecovering -> {
                    grade = LinkGrade.Weak; note = "Собеседник восстанавливает свою связь"
                }
                p?.strained == true -> {
                    grade = LinkGrade.Weak
                    // Strained with loss above 5% gets the loss note. A loss of 0.08 reads as lost
                    // sound, while 0.03 or a missing loss reads as delay.
                    note = if ((p.loss ?: 0.0) > 0.05) {
                        "Часть звука теряется по дороге — голос может прерываться"
                    } else {
                        "Звук идёт долго — собеседник отвечает с задержкой"
                    }
                }
                // A probe with neither loss nor rtt does not count as a measurement and drops to
                // the "still measuring" branch.
                p != null && (p.loss != null || p.rttMs != null) -> {
                    grade = LinkGrade.Good
                    note = if (c.remoteMuted) {
                        "Соединение хорошее, микрофон собеседника выключен"
                    } else {
                        "Голос идёт ровно"
                    }
                }
                else -> {
                    grade = LinkGrade.Good; note = "Соединение установлено, качество ещё измеряем"
                }
            }
            return VoiceLeg(
                name, grade,
                // Без измерений путь неизвестен.
                p?.path ?: VoicePath.Unknown,
                note, intentionalSilence, p?.loss, p?.rttMs,
            )
        }
    }
}
