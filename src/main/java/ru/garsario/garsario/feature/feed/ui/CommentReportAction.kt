/*
 * Starts a ReportViewModel report flow for one comment, built from the comment id and its author's
 * id and name.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

// Начинает жалобу на комментарий; пустое имя автора передаётся как null.
@Suppress("UNCHECKED_CAST")
internal class CommentReportAction(
    private val reportVm: ReportViewModel,
    private val comment: PostComment
) : () -> Unit {
    /**
     * Arguments go in the order type, comment id, author id, author name, and ifBlank also turns a
     * whitespace-only name such as " " into null.
     */
    override fun invoke() = reportVm.start(
        ReportTarget(
            ReportTargetType.Comment,
            comment.id,
            comment.author.id,
            comment.author.name.ifBlank { null }
        )
    )
}
