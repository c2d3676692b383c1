package ru.garsario.garsario.core.realtime

import kotlinx.serialization.json.JsonElement

/**
 * Одно socket-событие: [name] — имя события, [data] — его данные,
 * [originEpoch] — эпоха, с которой пришло событие, если известна.
 */
data class SocketEvent(
   val name: String,
   val data: JsonElement?,
   val originEpoch: Long? = null
)
