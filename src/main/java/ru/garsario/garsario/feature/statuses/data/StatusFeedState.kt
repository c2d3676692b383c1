package ru.garsario.garsario.feature.statuses.data

/**
 * Снимок фида статусов. [reachedEnd] — лента долистана до конца.
 */
data class StatusFeedState(
    val items: List<StatusItem> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val refreshing: Boolean = false,
    val reachedEnd: Boolean = false,
)
