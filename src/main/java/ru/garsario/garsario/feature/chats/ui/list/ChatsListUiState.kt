package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick

/**
 * Список диалогов + семейный модуль.
 *
 * @property shown то, что реально рисуется строками списка; по умолчанию это [personal].
 * @property archived чаты, спрятанные в архив; наверху экрана они показываются одной строкой архива
 *   ([showArchiveRow]).
 * @property favorites id «избранных» строк.
 * @property selected id выделенных строк; пока он не пуст, список живёт в режиме множественного выделения.
 * @property archivedUnread сколько архивных чатов с непрочитанным.
 * @property foundChannels / [foundUsers] / [searchingGlobal] / [globalError] — состояние глобального
 *   поиска на сервере.
 */
data class ChatsListUiState(
    val body: ChatsListBody = ChatsListBody.Loading,
    /** Все личные чаты как они пришли, без фильтрации и поиска. */
    val personal: List<ChatSummary> = emptyList(),
    val shown: List<ChatSummary> = personal,
    val archived: List<ChatSummary> = emptyList(),
    val families: List<FamilyTab> = emptyList(),
    val missedCalls: Int = 0,
    val isAdmin: Boolean = false,
    val refreshing: Boolean = false,
    val myId: String? = null,
    /** Текущий фильтр списка. */
    val filter: ChatFilter = ChatFilter.All,
    val query: String = "",
    /** Сколько чатов (строк списка, не сообщений) сейчас с непрочитанным. */
    val unreadChats: Int = 0,
    val favorites: Set<String> = emptySet(),
    val typing: Map<String, String> = emptyMap(),
    val selected: Set<String> = emptySet(),
    /** Id собеседников, которые сейчас в сети. */
    val onlinePeers: Set<String> = emptySet(),
    val foundChannels: List<ChatSummary> = emptyList(),
    val foundUsers: List<UserPick> = emptyList(),
    val searchingGlobal: Boolean = false,
    /** Ошибка глобального поиска; null, если ошибки нет. */
    val globalError: String? = null,
) {
    /** Идёт множественное выделение? */
    val selecting: Boolean get() = selected.isNotEmpty()

    /** Выбранные строки, собранные из уже загруженного списка ([personal], не [shown]). */
    val selectedChats: List<ChatSummary> get() = personal.filter { it.id in selected }

    /** Видна ли строка архива: только без фильтра и с пустым запросом. */
    val showArchiveRow: Boolean
        get() = archived.isNotEmpty() && filter == ChatFilter.All && query.isBlank()

    /** Сколько архивных чатов с непрочитанным. */
    val archivedUnread: Int get() = archived.count { it.hasUnread }
}
