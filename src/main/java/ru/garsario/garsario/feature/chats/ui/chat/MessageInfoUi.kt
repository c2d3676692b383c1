package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MessageInfo

/** State for "Информация о сообщении". */
data class MessageInfoUi(
    val message: ChatMessage,
    val info: MessageInfo? = null,
    val loading: Boolean = false,
    val error: Boolean = false,
)
