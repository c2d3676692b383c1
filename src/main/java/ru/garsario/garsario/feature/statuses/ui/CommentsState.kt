package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusItem

/**
 * Состояние комментариев к статусу.
 */
data class CommentsState(
    val item: StatusItem,
    val loading: Boolean = true,
    val items: List<StatusComment> = emptyList(),
    val sending: Boolean = false,
)
