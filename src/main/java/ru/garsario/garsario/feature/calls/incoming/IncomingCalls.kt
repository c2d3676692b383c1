package ru.garsario.garsario.feature.calls.incoming

import dagger.Lazy
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.sound.CallSounds
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.push.DesktopNotifications
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.calls.log.CallsLogRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.contacts.data.ContactNames

/**
 * Сокет-события о входящих звонках → UI-состояние: какие вызовы звонят и какой из них поверх всего,
 * таймаут на реакцию, рингтон, уведомление о пропущенном. Решения по поступающим вызовам принимает
 * [IncomingFunnel]; здесь — побочные эффекты вокруг неё (вызовы [CallApi], лог, звук, таймеры).
 */
@Singleton
class IncomingCalls @Inject constructor(
    private val callApi: Lazy<CallApi>,
    private val auth: Lazy<AuthRepository>,
    private val socket: SocketService,
    /** Список чатов — источник аватара звонящего. */
    private val chats: ChatListRepository,
    /** Живое имя из локального кэша контактов (uid → имя). */
    private val contactNames: ContactNames,
    private val sounds: CallSounds,
    private val notifications: DesktopNotifications,
    /** Журнал звонков — обновляем счётчик пропущенных. */
    private val callsLog: CallsLogRepository,
    /** Диагностическая хроника звонков ([CallLog]) — заносим в неё ход ринга: звонили, таймаут, отбой. */
    private val log: CallLog,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /**
     * Guards funnel and timeouts. ringing and current are written only while holding it.
     */
    private val lock = Any()
    /**
     * The sessions clock is the same wall clock used for receivedAt and timeouts.
     */
    private val funnel = IncomingFunnel(CallSessions { now() })

    /** Вызовы, которые сейчас звонят. */
    private val _ringing = MutableStateFlow<List<IncomingCall>>(emptyList())
    val ringing: StateFlow<List<IncomingCall>> = _ringing.asStateFlow()

    /** То, что звонит «поверх всего». `null` — нечего показывать. */
    private val _current = MutableStateFlow<IncomingCall?>(null)
    val current: StateFlow<IncomingCall?> = _current.asStateFlow()

    /** id комнат, где звонок отменён. */
    private val _cancelledRooms = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val cancelledRooms: SharedFlow<String> = _cancelledRooms.asSharedFlow()

    /** Отмена конкретного сеанса (room, call). */
    private val _cancelledSessions = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)
    val cancelledSessions: SharedFlow<Pair<String, String>> = _cancelledSessions.asSharedFlow()

    /**
     * Keyed by call.key; holds at most one timer per call.
     */
    private val timeouts = HashMap<String, Job>()
    private val started = AtomicBoolean(false)

    /** Однократно подключает подписку на сокет-события «вызов идёт/отменён». Идемпотентно. */
    fun start() {
        // With concurrent calls, only the first one subscribes.
        if (started.getAndSet(true)) return
        scope.launch {
            socket.events.collect { e ->
                when (e.name) {
                    "call:ongoing" -> onSocketOngoing(e.data)
                    "call:cancelled" -> onSocketCancelled(e.data)
                }
            }
        }
    }

    /** «Идёт вызов» с сокета. Вызовы без by или от самого себя не считаются входящими. */
    private fun onSocketOngoing(data: JsonElement?) {
        val e = parseOngoing(data) ?: return
        // If the user cannot be read, `me` is null. Since `by` is non-null, the event is then
        // treated as incoming.
        val me = runCatching { auth.get().state.value.user?.id }.getOrNull()
        val by = e.by ?: return
        if (by == me) return // свой исходящий — не входящий
        // Имя звонящего: сначала кэш контактов, иначе имя из события.
        offer(
            IncomingCall(
                roomId = e.chatId,
                callId = e.callId,
                callerName = contactNames.name(by) ?: e.callerName,
                video = e.video,
                receivedAt = now(),
                callerId = by,
                callerAvatarUrl = e.callerAvatarUrl,
            ),
            if (e.waiting) "сокет, ожидающий" else "сокет",
        )
    }

    private fun onSocketCancelled(data: JsonElement?) {
        val e = parseCancelled(data) ?: return
        cancelled(e.roomId, e.callId, "сокет")
    }

    /**
     * Принять вызов. `true` — вызов принят; `false` — он уже снят, принимать нечего.
     * Остальные звонившие вызовы снимаются из ringing и передаются в [CallApi.offerWaitingCaller].
     */
    fun accept(call: IncomingCall, withVideo: Boolean = call.video): Boolean {
        var removed: IncomingCall? = null
        var others = emptyList<IncomingCall>()
        val settled = synchronized(lock) {
            // Proceed only while the call is still ringing. A call that has already been
            // resolved, whether cancelled or not, is not accepted again.
            if (funnel.isRinging(call.key)) {
                removed = funnel.resolve(call)
                others = funnel.clear()
                publishLocked()
                false
            } else {
                true
            }
        }
        if (settled) {
            // Пока вызов звонил, его успели отменить.
            log.add("входящий room=${call.roomId} call=${call.key}: «Принять», но вызов уже снят")
            // No call was removed here, so no timer is cancelled. The ringtone still stops if
            // nothing is left on top.
            afterResolved(emptyList())
            return false
        }
        log.add("входящий room=${call.roomId} call=${call.key}: принят" +
            (if (withVideo != call.video) (if (withVideo) " с видео" else " без видео") else ""))
        // CallApi is only called on the Swing event thread. The block runs inline if we are
        // already there, otherwise it is queued. The accepted call is handed over before the
        // waiting ones.
        onMain {
            callApi.get().acceptIncoming(
                call.roomId,
                call.callerName,
                withVideo,
                null,
            )
            // Прочие звонившие становятся ожидающими.
            for (o in others) {
                callApi.get().offerWaitingCaller(
                    o.roomId,
                    o.callId.takeIf { it.isNotEmpty() },
                    o.callerName,
                    o.video,
                    o.callerId,
                )
            }
        }
        // Cancels the timers of the accepted call and of every caller moved to waiting, so none of
        // them later reports a missed call.
        afterResolved(listOfNotNull(removed) + others)
        return true
    }

    /**
     * Отклонить конкретный вызов. `true` — вызов ещё звонил и отказ отправлен, `false` — вызов уже снят.
     */
    fun decline(call: IncomingCall): Boolean {
        var removed: IncomingCall? = null
        // true — вызов уже решён (гонка), отказ не шлём.
        val settled = synchronized(lock) {
            // Same rule as in accept: the call counts as settled as soon as it is no longer
            // ringing.
            if (funnel.isRinging(call.key)) {
                removed = funnel.resolve(call)
                // Остальные звонки продолжают звонить.
                publishLocked()
                false
            } else {
                true
            }
        }
        if (settled) {
            log.add("входящий room=${call.roomId} call=${call.key}: «Отклонить», но вызов уже решён — отказ не шлём")
            afterResolved(emptyList())
            return false
        }
        log.add("входящий room=${call.roomId} call=${call.key}: отклонён")
        onMain { callApi.get().declineIncoming(call.roomId) }
        afterResolved(listOfNotNull(removed))
        callsLog.refreshMissedLater()
        return true
    }

    /**
     * Аватар звонящего потоком из списка чатов. `null` — чата нет в списке, это не direct-чат
     * или собеседник в чате не совпадает с [callerUserId].
     */
    fun avatarUrl(roomId: String, callerUserId: String? = null): Flow<String?> =
        chats.observeChat(roomId)
            .map { it?.takeIf {
                    // With no callerUserId, any direct chat's avatar is accepted.
                    it.type == "direct" && (callerUserId == null || it.peerId == callerUserId)
                }
                    ?.avatarUrl }
            .distinctUntilChanged()

    /** Выход из аккаунта: снять все входящие, погасить таймауты и рингтон. */
    fun resetForLogout() {
        // Timers are cancelled without sending missed. The ringtone stops even if nothing was
        // ringing.
        val all = synchronized(lock) {
            val removed = funnel.clear()
            for (job in timeouts.values) job.cancel()
            timeouts.clear()
            publishLocked()
            removed
        }
        if (all.isNotEmpty()) {
            log.add("выход из аккаунта: сняты входящие ${all.joinToString { it.key }}")
        }
        sounds.ringtoneStop()
    }

    /**
     * Единый путь поступления вызова: спрашивает [IncomingFunnel] и раскладывает исход.
     * Возвращает `true`, когда вызов звонит.
     */
    private fun offer(call: IncomingCall, source: String): Boolean {
        // Идёт ли уже разговор.
        val active = runCatching { callApi.get().isActive }.getOrDefault(false)
        val outcome = synchronized(lock) {
            val o = funnel.offer(call, active)
            // Only Ring changes what is published. Waiting and Ignored leave ringing and current
            // as they were.
            if (o is IncomingFunnel.Offer.Ring) {
                publishLocked()
            }
            o
        }
        return when (outcome) {
            IncomingFunnel.Offer.Ring -> {
                log.add("входящий room=${call.roomId} call=${call.key} ($source): звоним")
                sounds.ringtoneStart()
                armTimeout(call)
                true
            }

            // Идёт разговор — вызов передаётся как ожидающий.
            IncomingFunnel.Offer.Waiting -> {
                log.add("входящий room=${call.roomId} call=${call.key} ($source): идёт разговор — ожидающий")
                onMain {
                    callApi.get().offerWaitingCaller(
                        call.roomId, call.callId.takeIf { it.isNotEmpty() },
                        call.callerName, call.video, call.callerId,
                    )
                }
                false
            }

            is IncomingFunnel.Offer.Ignored -> {
                log.add("входящий room=${call.roomId} call=${call.key} ($source): пропущен — ${outcome.reason}")
                // A duplicate of a call that is already ringing reports `true`. It does not
                // restart the ringtone or re-arm the timer.
                val isMine = synchronized(lock) { funnel.isRinging(call.key) }
                isMine
            }
        }
    }

    /** Отменить вызов; снимает совпавшие вызовы и оповещает подписчиков об отмене. */
    private fun cancelled(roomId: String, callId: String, source: String) {
        val removed = synchronized(lock) {
            val list = funnel.cancel(roomId, callId)
            publishLocked()
            list
        }
        log.add("отмена вызова room=$roomId call=$callId ($source): снято ${removed.size}")
        if (removed.isNotEmpty()) {
            afterResolved(removed)
            callsLog.refreshMissedLater()
        }
        // Nothing is emitted for an empty roomId. With a slow subscriber and a full buffer of 16,
        // tryEmit drops the event instead of suspending.
        if (roomId.isNotEmpty()) {
            _cancelledRooms.tryEmit(roomId)
            _cancelledSessions.tryEmit(roomId to callId)
        }
    }

    /** Таймаут: на вызов не ответили — снимаем, шлём missed и показываем уведомление. */
    private fun onTimeout(call: IncomingCall) {
        val removed = synchronized(lock) {
            // The timer entry is dropped even when the call was already resolved, so it does not
            // stay in the map.
            timeouts.remove(call.key)
            if (funnel.isRinging(call.key)) {
                val r = // resolve под локом — без гонки с accept/decline.
                    funnel.resolve(call)
                publishLocked()
                r
            } else {
                null
            }
        } ?: return
        log.add("входящий room=${call.roomId} call=${call.key}: не ответили за 45 с")
        onMain { callApi.get().missIncoming(call.roomId) }
        afterResolved(listOf(removed))
        callsLog.refreshMissedLater()
        // Системное уведомление о пропущенном звонке.
        val title = "Пропущенный звонок"
        val body = call.callerName
        // The avatar from the event wins. The chat avatar is only a fallback.
        var avatar = call.callerAvatarUrl
        if (avatar == null) {
            val chat = chats.chat(call.roomId)
            // Аватар чата берём только у direct-чата.
            avatar = if (chat != null && chat.type == "direct") chat.avatarUrl else null
        }
        notifications.post(title, body, actorAvatarUrl = avatar)
    }

    /** Отменяет таймауты снятых вызовов и стопит рингтон, если звонящих не осталось. */
    private fun afterResolved(removed: List<IncomingCall>) {
        synchronized(lock) {
            for (it in removed) {
                timeouts.remove(it.key)?.cancel()
            }
        }
        // Read after the lock is released. The caller has already published the new top under the
        // lock.
        if (current.value == null) {
            sounds.ringtoneStop()
        }
    }

    /** Взводит таймаут на звонок. Если время уже вышло — истечёт немедленно. */
    private fun armTimeout(call: IncomingCall) {
        // Example: received 10 s ago gives a delay of 45 000 - 10 000 = 35 000 ms. Received 50 s
        // ago gives -5 000, which is raised to 0, so the timer fires at once.
        val delayMillis = (MISSED_AFTER_MILLIS - (now() - call.receivedAt)).coerceAtLeast(0)
        val job = scope.launch {
            delay(delayMillis)
            onTimeout(call)
        }
        synchronized(lock) {
            // `put` returns the previous job for the same key, which is cancelled so only one
            // timer per call remains.
            timeouts.put(call.key, job)?.cancel() // повторный взвод не оставляет висящий таймер
        }
    }

    /** Публикует [ringing]/[current] из [funnel]; вызывать только под локом. */
    private fun publishLocked() {
        _ringing.value = funnel.ringing
        _current.value = funnel.top
    }

    private fun onMain(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    }

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        /** Сколько вызов звонит до того, как считается пропущенным. */
        const val MISSED_AFTER_MILLIS = 45_000L
    }
}
