package ru.garsario.garsario.feature.moderation.data

/**
 * Контент, требующий модерации.
 *
 * - [path]       — секция в API: `/<path>/pending-moderation`, `/<path>/:id/approve|reject`.
 * - [label]      — подпись типа.
 * - [fallbackTitle] — заголовок, если поля нет.
 * - [titleField] — поле для заголовка: `title`, `text` или `question`.
 */
enum class ContentKind(
    val path: String,
    val label: String,
    val fallbackTitle: String,
    val titleField: String,
) {
    /**
     * Declaration order sets the order in which pendingContent reads the queues, and so the order
     * of items in its merged list.
     */
    Event("events", "Мероприятие", "Мероприятие", "title"),
    Announcement("announcements", "Объявление", "Объявление", "text"),
    Poll("polls", "Голосование", "Голосование", "question"),
}
