package ru.garsario.garsario.feature.chats.ui.newchat

/**
 * Screen state for starting a chat. Every field has a default, so NewChatUiState() is the empty
 * initial state with nothing loading, nothing selected and no errors.
 */
data class NewChatUiState(
    /** Идёт шаг выбора участников группы. */
    val choosingGroup: Boolean = false,
    /** official-аккаунт? Гейт шага «группа». */
    val officialGroup: Boolean = false,
    /** admin-исключение для группового гейта. */
    val isAdmin: Boolean = false,
    /** Каталог пользователей. */
    val directory: List<UserPick> = emptyList(),
    /** MRU недавние. */
    val recent: List<UserPick> = emptyList(),
    /** Наиболее часто написанные [FrequentPerson]. */
    val frequent: List<FrequentPerson> = emptyList(),
    val directoryLoading: Boolean = false,
    val directoryError: String? = null,
    val selfId: String? = null,
    /** Свой id недоступен: строки не фильтруются по self. */
    val selfUnavailable: Boolean = false,
    /** Заголовок группы. */
    val title: String = "",
    /** Поисковая строка. */
    val query: String = "",
    /** Бэкенд-результаты поиска. */
    val results: List<UserPick> = emptyList(),
    /** Выбранные участники/собеседник. */
    val selected: List<UserPick> = emptyList(),
    val searching: Boolean = false,
    /** После ≥1 server-search на текущем запросе («не найдено»). */
    val searched: Boolean = false,
    val searchError: String? = null,
    val creating: Boolean = false,
) {
    /**
     * Matches by id only, so a UserPick with the same id but other differing fields still counts
     * as selected. Scans the whole selected list on each call.
     */
    fun isSelected(id: String) = selected.any { it.id == id }
}
