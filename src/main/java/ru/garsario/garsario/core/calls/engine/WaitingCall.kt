package ru.garsario.garsario.core.calls.engine

/**
 * Ожидающий входящий звонок: комната, идентификатор звонка, имя звонящего,
 * признак видео и (необязательно) идентификатор звонящего.
 */
data class WaitingCall(
    val roomId: String,
    val callId: String,
    val callerName: String,
    val video: Boolean,
    val callerId: String? = null,
)
