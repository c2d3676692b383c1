package ru.garsario.garsario.app.shell

import java.io.File
import java.util.UUID
import ru.garsario.garsario.feature.chats.data.ChatMessage

/** Что отправляется при шаринге: текст, сообщения и файлы; [id] по умолчанию случайный. */
data class ShareContent(
    val text: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val files: List<File> = emptyList(),
    val id: String = UUID.randomUUID().toString(),
)
