/*
 * Pairs a status item with the chats offered as share targets.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusItem

data class ShareRequest(
    val item: StatusItem,
    val chats: List<ChatSummary>,
)
