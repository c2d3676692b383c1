/*
 * Holds one author's statuses, oldest first, and checks them against a set of viewed ids.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

data class StatusAuthorGroup(
    val key: String,
    val items: List<StatusItem>,
) {
    val latest: StatusItem get() = items.last()
    fun seen(ids: Set<String>): Boolean = items.all { it.id in ids }
    /**
     * Falls back to the first item once every status has been seen.
     */
    fun firstUnread(ids: Set<String>): StatusItem = items.firstOrNull { it.id !in ids } ?: items.first()
}
