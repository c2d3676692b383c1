/*
 * Records a comment's on-screen bounds into a shared map keyed by comment id.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.feed.data.PostComment

// Запоминает границы комментария для привязки контекстного меню.
@Suppress("UNCHECKED_CAST")
internal class CommentAnchorRecorder(
    private val contextAnchors: SnapshotStateMap<String, IntRect>,
    private val comment: PostComment
) : (IntRect) -> Unit {
    override fun invoke(rect: IntRect) {
        // Each call replaces any earlier rect for this id, and the SnapshotStateMap write lets
        // Compose readers see the new bounds.
        contextAnchors[comment.id] = rect
    }
}
