package ru.garsario.garsario.core.realtime

import kotlinx.serialization.json.JsonElement

/**
 * Одно socket-событие: [name] — имя события, [data] — его данные,
 * [originEpoch084] — эпоха, с которой пришло событие, если известна.
 */
data class SocketEvent(
   val name: String,
   val data: JsonElement?,
   val originEpoch084: Long? = null
)
