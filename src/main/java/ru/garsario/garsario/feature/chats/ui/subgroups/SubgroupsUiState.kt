/*
 * Immutable subgroup screen state; defaults to an empty query and list, canCreate true, creating
 * false.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.chats.data.ChatSummary

data class SubgroupsUiState(
    val query: String = "",
    val subgroups: List<ChatSummary> = emptyList(),
    val canCreate: Boolean = true,
    val creating: Boolean = false
)
