package ru.garsario.garsario.feature.chats.ui.search

/** Состояние поиска сообщений. [query] — последний отправленный запрос;
 *  [searched] = запрос уже прогнан (чтобы понимать «ничего не найдено»). */
data class MessageSearchUiState(
    val input: String = "",
    val query: String = "",
    val items: List<MessageSearchHit> = emptyList(),
    val nextBefore: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
)
