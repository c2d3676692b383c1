package ru.garsario.garsario.core.calls.engine

/** Сведения о том, является ли комната прямым чатом. */
interface CallRoomInfo {
    fun isDirect(roomId: String): Boolean
    /**
     * Suspending variant of isDirect; may return null instead of a definite answer.
     */
    suspend fun resolveDirect(roomId: String): Boolean?
}
