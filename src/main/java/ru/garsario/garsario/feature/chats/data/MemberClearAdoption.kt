package ru.garsario.garsario.feature.chats.data

internal class MemberClearAdoption(
    private val repository: ChatListRepository,
    private val chatId: String,
    private val clearedAt: Long,
) {
    /**
     * If the chat row is missing, nothing is marked, but messages are still deleted. For clearedAt
     * 500 the bound passed is 501.
     */
    suspend operator fun invoke() {
        // Монотонно: запоздалое старое clearedAt не откатывает сжатие.
        repository.dao.get(chatId)?.let { chat ->
            if (chat.clearedAt == null || chat.clearedAt < clearedAt) {
                // Превью новее порога — сохраняем строку с новым clearedAt;
                // иначе только отмечаем чат очищенным.
                if (chat.lastAt != null && chat.lastAt > clearedAt) {
                    repository.dao.insertAll(listOf(chat.copy(clearedAt = clearedAt)))
                } else {
                    // Also taken when lastAt equals clearedAt, since an equal preview is not
                    // newer.
                    repository.dao.markCleared(chatId, clearedAt)
                }
            }
        }
        // Всегда удаляем серверные сообщения до clearedAt включительно.
        repository.messagesDao.deleteServerBefore(chatId, clearedAt + 1)
    }
}
