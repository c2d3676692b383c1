package ru.garsario.garsario.feature.chats.ui.info

import java.io.File

import kotlinx.serialization.json.JsonObject

/**
 * Загружает файл аватара группы через репозиторий и возвращает ответ сервера.
 */
class AvatarUpload(
    private val viewModel: ChatInfoViewModel,
    private val file: File,
) {
    /**
     * Returns the server response as an unparsed JSON object.
     */
    suspend operator fun invoke(): JsonObject = viewModel.repo.uploadGroupAvatar(viewModel.chatId, file)
}
