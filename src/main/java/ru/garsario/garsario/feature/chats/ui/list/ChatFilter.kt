/*
 * Enumerates the filters of the chats tab, each with its Russian title.
 */
package ru.garsario.garsario.feature.chats.ui.list

/** Фильтр вкладки «Чаты». */
enum class ChatFilter(val title: String) {
    All("Все"),
    Unread("Непрочитанные"),
    Favorites("Избранные"),
    Groups("Группы"),
    Channels("Каналы"),
}
