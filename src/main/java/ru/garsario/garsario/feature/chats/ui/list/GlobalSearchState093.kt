package ru.garsario.garsario.feature.chats.ui.list

// Состояние глобального поиска.
data class GlobalSearchState093(
    val query: String = "",
    val category: SearchCategory093 = SearchCategory093.All,
    val items: List<GlobalHit093> = emptyList(),
    val cursor: String? = null,
    val loading: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
    val recent: List<RecentSearch093> = emptyList(),
    val legacy: Boolean = false,
    val categoryGap: Boolean = false,
    val scanIncomplete: Boolean = false,
    val backendConfirmed: Boolean = false,
)
