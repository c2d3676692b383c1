package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Отображаемая лента чата с подстановкой имени отправителя из [names].
 * Системные сообщения ([SystemAccount.isSystem]) всегда подписаны именем «Система».
 */
internal fun feedMessages(
  messages: List<ChatMessage>,
  names: Map<String, String>,
): List<ChatMessage> = messages.map { m ->
  when {
    // The system check runs first, so a names entry for a system sender never applies; unknown
    // senders keep their original message.
    SystemAccount.isSystem(m.senderId) -> m.copy(senderName = "Система")
    else -> names[m.senderId]?.let { m.copy(senderName = it) } ?: m
  }
}
