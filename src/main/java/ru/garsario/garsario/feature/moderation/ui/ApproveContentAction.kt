/*
 * Wraps approval of one PendingContent as a () -> Unit callback, passing true to decideContent
 * with no confirmation step.
 */
package ru.garsario.garsario.feature.moderation.ui

import ru.garsario.garsario.feature.moderation.data.PendingContent

/** «Одобрить» контент (без подтверждения). */
internal class ApproveContentAction(
    private val viewModel: AdminModerationViewModel,
    private val content: PendingContent,
) : () -> Unit {
    override fun invoke() {
        viewModel.decideContent(content, true)
    }
}
