package ru.garsario.garsario.feature.calls.incoming

/**
 * Параметры входящего звонка.
 *
 * [key] - [callId], а если он пуст - [roomId].
 */
data class IncomingCall(
    /** Room/chat id. */
    val roomId: String,
    /** Call-сессия; `""` - неизвестна, тогда [key] берёт `roomId`. */
    val callId: String,
    val callerName: String,
    val video: Boolean,
    /** Момент получения звонка. */
    val receivedAt: Long,
    /** Id инициатора (может отсутствовать). */
    val callerId: String? = null,
    val callerAvatarUrl: String? = null,
) {
    /**
     * Example: callId "" with roomId "r1" gives key "r1"; callId "c7" gives "c7".
     */
    val key: String get() = callId.ifEmpty { roomId }

    /** Есть отдельная сессия: `callId` задан и отличается от `roomId`. */
    val hasSession: Boolean get() = callId.isNotEmpty() && callId != roomId
}
