/*
 * Renders one comment of a lazy list: a selection checkbox while any comment is selected, then the
 * comment row. Row callbacks are handler objects remembered against the comment and view models,
 * so they are rebuilt only when those change. The selection set, the comment picked for actions
 * and the anchor bounds map are caller-owned state shared by all items.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

@Composable
internal fun LazyItemScope.CommentsItemContent(
    index: Int,
    items: List<PostComment>,
    comments: List<PostComment>,
    vm: CommentsViewModel,
    reportVm: ReportViewModel,
    selectedComments: MutableState<Set<String>>,
    selected: androidx.compose.runtime.MutableState<PostComment?>,
    contextAnchors: SnapshotStateMap<String, IntRect>
) {
    // items supplies the shown comment by index, and a parent is looked up by id in comments, a
    // separate list.
    val c = items[index]
    // An empty selection set hides every checkbox.
    if (selectedComments.value.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = c.id in selectedComments.value,
                onCheckedChange = remember(c) { CommentSelectionToggle(c, selectedComments) }
            )
            Text("Выбрать комментарий")
        }
    }
    CommentRow(
        c = c,
        onReport = if (c.author.id == reportVm.myId) {
            null
        } else {
            remember(reportVm, c) { CommentReportAction(reportVm, c) }
        },
        onActions = remember(c) { CommentSelectAction(c, selected) },
        parent = comments.firstOrNull { it.id == c.parentId },
        onReact = remember(vm, c) { CommentReactionHandler(vm, c) },
        highlighted = c.id == vm.highlightCommentId,
        onAnchor = remember(c) { CommentAnchorRecorder(contextAnchors, c) }
    )
}
