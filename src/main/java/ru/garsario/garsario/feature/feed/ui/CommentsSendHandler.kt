/*
 * Exposes CommentsViewModel.send as a no-argument callback.
 */
package ru.garsario.garsario.feature.feed.ui

@Suppress("UNCHECKED_CAST")
internal class CommentsSendHandler(private val viewModel: CommentsViewModel) : () -> Unit {
    override fun invoke() = viewModel.send()
}
