package ru.garsario.garsario.feature.calls.incoming

/** Отмена звонка: комната и идентификатор звонка. */
data class CancelEvent(val roomId: String, val callId: String)
