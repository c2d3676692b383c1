package ru.garsario.garsario.feature.chats.ui.media

import ru.garsario.garsario.feature.chats.data.Attachment

/** Вложения для отправки с необязательным текстом. */
data class OutgoingMedia(val attachments: List<Attachment>, val text: String? = null)
