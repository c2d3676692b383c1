/*
 * Starts a call from a chat-list swipe. It hands the captured row, the row now in the chat list
 * and both owner ids to currentCallRow, and calls only with the row that function returns.
 */
package ru.garsario.garsario.feature.chats.ui.list

import javax.inject.Inject
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Вызов открываем из **актуального** списка, выбранного в момент явного тапа.
 * Captured [ChatSummary] — только кандидат; проверки идут по текущему
 * состоянию списка и авторизации.
 */
class ChatRowCall @Inject constructor(
    private val chats: ChatListRepository,
    private val auth: AuthRepository,
    private val calls: CallApi,
) {
    fun explicitTap(kind: SwipeKind, captured: ChatSummary, expectedOwner: String?) {
        // Only audio and video swipes start a call. Any other swipe kind is ignored.
        if (kind != SwipeKind.AudioCall && kind != SwipeKind.VideoCall) return

        // The row is looked up by id in the list as it is now. If the chat has left the list,
        // latest is null and no call starts.
        val latest = chats.current.value.firstOrNull { it.id == captured.id }
        // Null when no user is signed in. currentCallRow receives it alongside the owner the row
        // expected.
        val owner = auth.state.value.user?.id
        // currentCallRow returns the row to call, or null. On null no call starts; a non-null row
        // supplies the id, title and peer check instead of the captured row.
        val row = currentCallRow(
            captured = captured,
            current = latest,
            expectedOwner = expectedOwner,
            owner = owner,
        ) ?: return
        // The last argument is true only when the current row has a peerId.
        calls.startCall(
            row.id,
            chatDisplayTitle(row),
            kind == SwipeKind.VideoCall,
            row.peerId != null,
        )
    }
}
