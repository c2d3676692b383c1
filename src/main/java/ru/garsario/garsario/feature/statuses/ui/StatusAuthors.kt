/*
 * Builds per-author status groups for the viewer and the avatar, plus a gate on when statuses may
 * be shown.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.time.Instant
import ru.garsario.garsario.feature.statuses.data.StatusItem

// Statuses whose author has no id each form a group of their own.
fun statusAuthors(items: List<StatusItem>): List<StatusAuthorGroup> = items.distinctBy { item -> item.id }
    .groupBy { item -> item.author.id.ifBlank { "status:${item.id}" } }
    .map { (key, group) ->
        StatusAuthorGroup(
            key = key,
            items = group.sortedWith(compareBy<StatusItem> { it.createdAt ?: Instant.EPOCH }.thenBy { it.id }),
        )
}
.sortedWith(compareByDescending<StatusAuthorGroup> { it.latest.createdAt ?: Instant.EPOCH }.thenBy { it.key })

/**
 * Flattens the groups in order, with authors by newest status first and each author's statuses
 * oldest first, where a null createdAt sorts as the epoch.
 */
fun statusViewerSequence(items: List<StatusItem>): List<StatusItem> = statusAuthors(items).flatMap { it.items }

/**
 * True only in the foreground with no overlay, loading, active call or ringing.
 */
fun statusPresentationAllowed(
    foreground: Boolean,
    overlay: Boolean,
    loading: Boolean,
    activeCall: Boolean,
    ringing: Boolean,
): Boolean = foreground && !overlay && !loading && !activeCall && !ringing

fun statusAvatarDestination(group: StatusAuthorGroup?, seen: Set<String>): StatusAvatarDestination = when {
    group == null || group.items.isEmpty() -> StatusAvatarDestination.Default
    // When every status id is in seen, the avatar leads to Choice rather than Status.
    group.seen(seen) -> StatusAvatarDestination.Choice
    else -> StatusAvatarDestination.Status
}
