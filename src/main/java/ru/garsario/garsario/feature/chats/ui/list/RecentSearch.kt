package ru.garsario.garsario.feature.chats.ui.list

/** Одна запись недавнего поиска: текст запроса [query], отображаемая подпись [label], аватар для чипа [avatar] (если есть) и категория [category]. */
data class RecentSearch(
    val query: String,
    val label: String,
    val avatar: String?,
    val category: SearchCategory,
)
