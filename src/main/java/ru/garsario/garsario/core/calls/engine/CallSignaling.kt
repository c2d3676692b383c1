package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent

/**
 * Сигнальный канал MultiCallEngine. Движок не владеет сокетом: отправку и поток событий
 * предоставляет реализация этого интерфейса.
 */
interface CallSignaling {
    /** Сигнальные события call-протокола. */
    val events: Flow<SocketEvent>
    /**
     * Unless overridden, merge is unsupported, the user id is unknown and dropBufferedRoom ignores
     * the room, dropping that buffered event for every room.
     */
    val connected: Boolean

    /** Поддерживает ли канал слияние звонков. По умолчанию — нет. */
    val callMergeSupported: Boolean get() = false
    /** Отправить событие call-протокола. */
    fun emit(event: String, data: JsonObject)

    /** Выбросить из буфера ещё не отправленное исходящее событие [event]. */
    fun dropBuffered(event: String)

    /** Выбросить из буфера событие [event] для комнаты [room]. По умолчанию — дроп по имени события. */
    fun dropBufferedRoom(event: String, room: String?) = dropBuffered(event)

    /** Идентификатор пользователя, под которым авторизована сокет-сессия; null — неизвестен. */
    val authenticatedUserId: String? get() = null
}
