package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.net.NetKind

/**
 * Правила звонкового движка — пороги, тексты ошибок и
 * малые чистые правила.
 */
object CallRules {
    // --- Сеть ---
    /** Сети нет дольше этого = «нет сети». */
    const val NO_NET_GRACE_MS = 3000L
    /** Окно после смены сети, в котором причиной неполадок считается переключение сети. */
    const val SWITCH_GRACE_MS = 12000L
    /** Сеть есть, а сокет не подключён дольше этого — сервер недоступен. */
    const val NO_SERVER_GRACE_MS = 3000L

    // --- Сигналинг ---
    /** Подтверждения от сервера нет дольше этого — показываем ошибку. */
    const val ACK_DEADLINE_MS = 10_000L
    /** Минимальный интервал между сменами фазы. */
    const val PHASE_MIN_INTERVAL_MS = 1000L

    // --- Ретрай комнаты ---
    const val JOIN_RETRY_MS = 2000L
    const val JOIN_RETRY_MAX = 15
    const val GHOST_REJOIN_MS = 10_000L
    const val GHOST_REJOIN_MAX = 6
    const val ALL_DEAD_MS = 90_000L
    const val EMPTY_ROOM_MS = 50_000L
    const val INVITE_WAIT_MS = 45_000L
    const val ROUTE_SETTLE_MS = 2000L
    const val RECOVERY_DEADLINE_MS = 12_000L

    // --- Медиа и сторожок ---
    const val WATCHDOG_MS = 9000L
    const val WATCHDOG_DISCONNECTED_MS = 8000L
    const val WATCHDOG_AFTER_SOFT_MS = 11_000L
    const val WATCHDOG_AFTER_RECREATE_MS = 14_000L
    const val WATCHDOG_RETRY_MS = 8000L
    const val WATCHDOG_ANSWER_FAILED_MS = 3000L
    const val WATCHDOG_CLOSED_EARLY_MS = 400L
    const val WATCHDOG_AFTER_NET_SWITCH_MS = 6000L
    const val WATCHDOG_SLOW_RETRY_MS = 15_000L
    /** Минимальный интервал между рестартами ICE. */
    const val ICE_RESTART_MIN_INTERVAL_MS = 10_000L
    const val ICE_RESTART_CALM_MS = 3000L

    const val NET_DEBOUNCE_MS = 800L

    /** Сколько ждём ответа на исходящий вызов. */
    const val RING_TIMEOUT_OUTGOING_MS = 60_000L
    /** Сколько звонит входящий вызов. */
    const val RING_TIMEOUT_INCOMING_MS = 45_000L

    // --- Тексты ошибок ---
    const val ERR_NO_PERMISSIONS =
        "Windows не даёт HEON микрофон. Откройте «Параметры → Конфиденциальность и защита → Микрофон», включите доступ для классических приложений и позвоните снова."
    const val ERR_START_FAILED = "Не удалось начать звонок. Попробуйте ещё раз."
    const val ERR_NOT_ESTABLISHED = "Связь с собеседником не установилась. Попробуйте перезвонить."
    const val ERR_DROPPED = "Связь прервалась. Попробуйте перезвонить."
    const val ERR_DENIED = "Этот звонок вам недоступен"
    const val ERR_FULL = "В звонке уже максимум участников"
    const val ERR_MINE = "Этот звонок уже идёт на другом вашем устройстве"
    const val NO_ANSWER = "Не отвечает"

    /** Тексты ошибок о разорванной связи. */
    val STALE_ERRORS: Set<String> = setOf(ERR_NOT_ESTABLISHED, ERR_DROPPED)

    /**
     * When the message is null, the throwable's own string form is used instead.
     */
    fun deviceError(e: Throwable): String =
        "Не удалось включить микрофон/камеру: ${e.message ?: e}. Проверьте «Параметры → Конфиденциальность и защита → Микрофон»."

    fun phaseText(phase: CallPhase, initiator: Boolean): String = when (phase) {
        CallPhase.Reaching -> if (initiator) "Отправляем вызов…" else "Подключаемся к звонку…"
        CallPhase.Ringing -> "Вызов…"
        CallPhase.Connecting -> "Соединяем…"
        CallPhase.Recovering -> "Плохая связь, восстанавливаем…"
        CallPhase.NetLost -> "Связь потеряна, восстанавливаем…"
        CallPhase.Talking -> "Разговор"
    }

    /** Собираем фазу из сигналов группового звонка. */
    @Suppress("LongParameterList")
    fun computePhase(
        anyConnected: Boolean,
        serverAcked: Boolean,
        talkStarted: Boolean,
        socketConnected: Boolean,
        noPeers: Boolean,
        recoveringPeer: Boolean,
        anyPeerRecovering: Boolean,
    ): CallPhase {
        // Any connected peer means talking, regardless of socket, acknowledgement or recovery
        // flags, so this check must stay first.
        if (anyConnected) return CallPhase.Talking
        // Reaching is shown only while the server has not acknowledged and talk has never started,
        // so a call that already talked never falls back to it.
        if (!serverAcked && !talkStarted) return CallPhase.Reaching
        // A lost socket is reported before any peer state, since peer flags cannot be trusted
        // without signaling.
        if (!socketConnected) return CallPhase.NetLost
        // With no peers, a peer that is being recovered shows Recovering rather than Ringing.
        if (noPeers) return if (recoveringPeer) CallPhase.Recovering else CallPhase.Ringing
        if (anyPeerRecovering) return CallPhase.Recovering
        return CallPhase.Connecting
    }

    /** Сводим состояние сети и сокета в видимую причину разрыва. */
    fun netTroubleCause(
        now: Long,
        netKind: NetKind?,
        netNoneSince: Long?,
        netSwitchAt: Long?,
        socketConnected: Boolean,
        phaseAt: Long?,
    ): NetTroubleCause = when {
        // A missing network counts only after the grace period. For example, no network since 1000
        // and now 4000 gives NoNetwork. This wins over a recent switch.
        netKind == NetKind.None && netNoneSince != null &&
            now - netNoneSince >= NO_NET_GRACE_MS -> NetTroubleCause.NoNetwork
        // The window is inclusive: exactly 12000 ms after the switch still counts as switching.
        netSwitchAt != null && now - netSwitchAt <= SWITCH_GRACE_MS ->
            NetTroubleCause.SwitchingNetwork
        // If phaseAt is null or less than NO_SERVER_GRACE_MS has passed, the cause is Unknown.
        !socketConnected -> when {
            // Короткая пауза — без определённой причины.
            phaseAt != null && now - phaseAt >= NO_SERVER_GRACE_MS ->
                // Канал умер, хотя сеть есть — то есть сервер недоступен.
                if (netKind == NetKind.Wifi ||
                    netKind == NetKind.Mobile ||
                    netKind == NetKind.Vpn
                ) {
                    NetTroubleCause.NoServer
                } else {
                    // A null network kind or any kind other than Wifi, Mobile or Vpn cannot show
                    // that the network is up, so the server is not blamed.
                    NetTroubleCause.Unknown
                }
            else -> NetTroubleCause.Unknown
        }
        else -> NetTroubleCause.Media // канал в порядке — дело в медиа
    }

    /** Вежлива сторона с меньшим id; отсутствующий id считаем пустой строкой. */
    fun polite(myId: String?, peerId: String): Boolean = (myId ?: "") < peerId

    /** Понятный текст ошибки, когда сервер не ответил на рукопожатие вовремя. */
    fun ackDeadlineError(initiator: Boolean, noNetwork: Boolean): String = when {
        initiator -> "Вызов не отправлен"
        else -> "Не удалось подключиться к звонку"
    }.let {
        // The network flag changes only the suffix; the prefix depends on initiator alone.
        if (noNetwork) {
            "$it: на компьютере нет интернета. Проверьте связь и попробуйте снова"
        } else {
            "$it: нет связи с нашим сервером. Попробуйте ещё раз"
        }
    }

    /**
     * Собираем текст «занято» по именам говорящих; без имён — общий текст.
     *
     * @param names имена тех, кто сейчас говорит.
     * @param all   заняты все — иначе ждём остальных.
     */
    fun busyText(names: List<String>, all: Boolean): String {
        if (names.isEmpty()) {
            return if (all) {
                "Абонент занят. Попробуйте позвонить позже."
            } else {
                "Кто-то из приглашённых сейчас говорит по телефону."
            }
        }
        // Names are joined with commas and the last one with "и", so ["A", "B", "C"] gives "A, B и
        // C".
        val who = when (names.size) {
            1 -> names.first()
            else -> names.subList(0, names.size - 1).joinToString(", ") + " и " + names.last()
        }
        val verb = if (names.size == 1) "говорит" else "говорят"
        return if (all) "$who сейчас $verb по телефону. Попробуйте позже."
        else "$who сейчас $verb по телефону — ждём остальных."
    }

    /**
     * Заголовок уведомления — имена собеседников, длинные списки
     * сворачиваем в число. Без имён — название комнаты или «Звонок».
     */
    fun serviceTitle(peerNames: List<String?>, roomTitle: String?): String {
        // Null and blank names are dropped before counting, so they never inflate the total.
        val names = peerNames.map { it?.trim() ?: "" }.filter { it.isNotEmpty() }
        if (names.isEmpty()) {
            val title = roomTitle?.trim()
            // A blank room title falls back to "Звонок", like a null one.
            return if (!title.isNullOrEmpty()) title else "Звонок"
        }
        // At most two names are listed. Three names give "Участников: 4", because the local user
        // is added.
        if (names.size <= 2) return names.joinToString(", ")
        // Считаем и себя.
        return "Участников: ${names.size + 1}"
    }

    /**
     * Нужен ли датчик приближения: только если звук идёт в трубку
     * (не видео, не громкая связь, не bluetooth), а выбранное устройство,
     * если указано, — трубка.
     */
    fun proximityWanted(
        active: Boolean,
        isVideo: Boolean,
        speakerOn: Boolean,
        bluetoothOn: Boolean,
        selected: CallAudioDevice?,
    ): Boolean = active && !isVideo && !speakerOn && !bluetoothOn &&
        (selected == null || selected.isReceiver())

    /**
     * Те же ли устройства в тех же позициях: сравниваем id, выбор и имя.
     */
    fun sameDevices(a: List<CallAudioDevice>, b: List<CallAudioDevice>): Boolean {
        // The comparison depends on order, so the same devices in a different order count as
        // different.
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (a[i].id != b[i].id ||
                a[i].selected != b[i].selected ||
                a[i].name != b[i].name
            ) {
                return false
            }
        }
        return true
    }
}
