/*
 * Immutable state for the blocked-people list, defaulting to loading with an empty list and no
 * error.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

data class BlockedUsersUiState(
    // Старт в состоянии загрузки.
    val loading: Boolean = true,
    val people: List<BlockedUser>? = emptyList(),
    val error: String? = null,
    val busy: Set<String> = emptySet(),
)
