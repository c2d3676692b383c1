package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage

/** Текущий диалог экрана чата. */
internal sealed interface ChatDialog {
    /**
     * Data classes compare by content, so dialogs for equal messages are equal values.
     */
    data class DeleteOne(val m: ChatMessage) : ChatDialog
    data class DeleteSelected(val plan: DeletePlan) : ChatDialog
    /** Диалог обратного звонка; [video] — видео- или аудиозвонок. */
    data class CallBack(val video: Boolean) : ChatDialog
    data class PinFor(val m: ChatMessage) : ChatDialog
    data class Unpin(val m: ChatMessage) : ChatDialog

    /**
     * Карточка профиля пользователя [userId]; [fallbackName]/[avatarUrl] — то, что о нём
     * уже известно в чате.
     */
    data class Card(
        val userId: String,
        val fallbackName: String,
        val avatarUrl: String?,
    ) : ChatDialog
}
