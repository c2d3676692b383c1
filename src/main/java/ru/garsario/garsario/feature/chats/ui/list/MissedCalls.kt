package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

/**
 * Счётчик пропущенных звонков. Сокетное событие message:new с записью звонка не зовёт
 * /calls/missed сразу, а лишь **сбрасывает дебаунс**: запрос стартует через
 * [RECORD_DEBOUNCE_MS] тишины (серия звонков → несколько записей → ОДИН запрос).
 * При переходе в Unauthenticated с пустым токеном счётчик обнуляется.
 */
@Singleton
class MissedCalls @Inject constructor(
    private val api: MissedCallsApi,
    socket: SocketService,
    auth: AuthRepository,
    @ApplicationScope private val scope: CoroutineScope,
    private val tokens: TokenStorage,
) {
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    /** Эпохи сессии, в которых пришли записи звонков; после дебаунса последняя уходит в [refresh]. */
    private val callRecords = MutableSharedFlow<Long>(replay = 0, extraBufferCapacity = 1)

    init {
        scope.launch {
            socket.events.collect { e ->
                // Эпоха события, эпоха сессии и наличие токена читаются под одним замком tokens,
                // чтобы запись не была приписана уже сменившемуся аккаунту.
                synchronized(tokens) {
                    val epoch = tokens.sessionEpoch
                    // Events stamped with an older session epoch, or arriving without a token, are
                    // dropped so they cannot move the new account's counter.
                    if (e.originEpoch == epoch && tokens.accessToken() != null &&
                        e.name == "message:new" && isCallRecord(e.data))
                    {
                        // tryEmit is used because emit cannot suspend inside synchronized; when
                        // the one-slot buffer is full, the record is dropped instead of waiting.
                        callRecords.tryEmit(tokens.sessionEpoch)
                    }
                }
            }
        }
        // Example: records at 0, 400 and 900 ms produce one refresh at about 1900 ms, carrying the
        // epoch of the 900 ms record.
        scope.launch {
            // Каждая следующая запись перезапускает тишину дебаунса; refresh получает эпоху
            // из записи, а не пересчитывает текущую.
            callRecords.debounce(RECORD_DEBOUNCE_MS).collect { epoch -> refresh(epoch) }
        }
        scope.launch {
            // Сброс только на переходе в Unauthenticated, и лишь если состояние всё ещё
            // Unauthenticated, а токен после сброса действительно пуст.
            auth.state.map { it.status }.distinctUntilChanged().collect { status ->
                synchronized(tokens) {
                    // distinctUntilChanged means repeated Unauthenticated values reset only once;
                    // re-reading state.value skips a status that has already changed again.
                    if (status == AuthStatus.Unauthenticated &&
                        auth.state.value.status == status && tokens.accessToken() == null) {
                        _count.value = 0
                    }
                }
            }
        }
    }

    /** Эпоха атрибуции берётся под замком tokens ровно в момент вызова. */
    suspend fun refresh() {
        val epoch = synchronized(tokens) { tokens.sessionEpoch }
        refresh(epoch)
    }

    private suspend fun refresh(epoch: Long) {
        fetchMissed(api, tokens, epoch) { _count.value = it }
    }

    private companion object {
        const val RECORD_DEBOUNCE_MS = 1_000L
    }
}

/**
 * Серверное число пропущенных звонков (поле `missedUnseen`), запрошенное с эпохой сессии [epoch]
 * (см. [RequestSessionEpoch]).
 *
 * Сессия проверяется под локом [tokens] до запроса и ещё раз перед вызовом [publish]: пока запрос
 * летел, сессия могла смениться, и тогда результат не публикуется.
 */
internal suspend fun fetchMissed(api: MissedCallsApi, tokens: TokenStorage, epoch: Long, publish: (Int) -> Unit) {
    // Stale session: return before sending any request, so nothing is published.
    if (!synchronized(tokens) { fetchMissedCurrent(tokens, epoch) }) return
    try {
        val root = api.missed(RequestSessionEpoch(epoch))
        val missedUnseen = parseMissedUnseen(root)
        // Checked again under the same lock, so publish never runs after the session changed
        // mid-request.
        synchronized(tokens) { if (fetchMissedCurrent(tokens, epoch)) publish(missedUnseen) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
        throw e
    } catch (_: Exception) {
        // Сбой запроса или разбора — число не публикуется.
    }
}

/** Достать `missedUnseen` из ответа — целое, не меньше нуля. */
internal fun parseMissedUnseen(root: JsonObject): Int {
    val primitive = root["missedUnseen"] as? JsonPrimitive ?: return 0
    // A fractional value is truncated toward zero, e.g. 2.9 gives 2; a missing or non-numeric
    // value gives 0.
    val asInt = primitive.intOrNull ?: primitive.doubleOrNull?.toInt() ?: return 0
    // A negative count becomes 0.
    return asInt.coerceAtLeast(0)
}

/** Серверный `type` записи (поле `data`) — `"call"` для звонков, любое другое (`null`, не строка, другое значение) — нет. */
fun isCallRecord(data: JsonElement?): Boolean {
    val type = (data as? JsonObject)?.get("type") as? JsonPrimitive
    return (if (type?.isString == true) type.content else null) == "call"
}

/** Сессия с эпохой [epoch] всё ещё активна: эпоха совпадает и access-токен есть. */
private fun fetchMissedCurrent(tokens: TokenStorage, epoch: Long): Boolean =
    tokens.sessionEpoch == epoch && tokens.accessToken() != null
