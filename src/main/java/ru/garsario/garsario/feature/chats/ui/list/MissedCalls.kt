package ru.garsario.garsario.feature.chats.ui.list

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
                    if (e.originEpoch084 == epoch && tokens.accessToken() != null &&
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
        fetchMissed084(api, tokens, epoch) { _count.value = it }
    }

    private companion object {
        const val RECORD_DEBOUNCE_MS = 1_000L
    }
}
