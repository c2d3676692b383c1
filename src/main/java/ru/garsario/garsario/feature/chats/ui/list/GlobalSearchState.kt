package ru.garsario.garsario.feature.chats.ui.list

// Состояние глобального поиска.
data class GlobalSearchState(
    val query: String = "",
    val category: SearchCategory = SearchCategory.All,
    val items: List<GlobalHit> = emptyList(),
    val cursor: String? = null,
    val loading: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
    val recent: List<RecentSearch> = emptyList(),
    val legacy: Boolean = false,
    val categoryGap: Boolean = false,
    val scanIncomplete: Boolean = false,
    val backendConfirmed: Boolean = false,
)
