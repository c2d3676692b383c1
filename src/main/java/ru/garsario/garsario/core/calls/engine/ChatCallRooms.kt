package ru.garsario.garsario.core.calls.engine

import dagger.Lazy

import javax.inject.Inject

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

import ru.garsario.garsario.feature.chats.data.ChatListRepository

/** Определяет по снимку списка чатов, является ли комната личным диалогом. */
class ChatCallRooms @Inject constructor(
    private val chats: Lazy<ChatListRepository>,
) : ru.garsario.garsario.core.calls.engine.CallRoomInfo {

    /**
     * A chat counts as direct if it has a peerId or its type is "direct"; no chat found gives
     * false.
     */
    override fun isDirect(roomId: String): Boolean {
        val chat = chats.get().chat(roomId)
        return chat != null && (chat.peerId != null || chat.type == "direct")
    }

    override suspend fun resolveDirect(roomId: String): Boolean {
        // Сначала локальный снимок списка чатов.
        if (isDirect(roomId)) return true
        // Иначе ждём первый эмит списка чатов не дольше RESOLVE_WAIT_MS; не дождались → false.
        val list = withTimeoutOrNull(RESOLVE_WAIT_MS) { chats.get().chats.first() } ?: return false
        val chat = list.firstOrNull { it.id == roomId }
        // This is the same rule as isDirect, applied to the first emitted list; keep both in sync.
        return chat != null && (chat.peerId != null || chat.type == "direct")
    }

    private companion object {
        // Предельное время ожидания списка чатов при резолве, мс.
        const val RESOLVE_WAIT_MS = 1500L
    }
}
