/*
 * Callback that starts a report on a post in the report view model.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

internal class ReportAction(
    private val reports: ReportViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        // The target bundles the post id with its author's id and name.
        reports.start(ReportTarget(ReportTargetType.Post, post.id, post.author.id, post.author.name))
    }
}
