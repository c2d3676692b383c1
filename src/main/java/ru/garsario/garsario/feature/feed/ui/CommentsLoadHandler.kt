/*
 * Exposes CommentsViewModel.load as a no-argument callback.
 */
package ru.garsario.garsario.feature.feed.ui

@Suppress("UNCHECKED_CAST")
internal class CommentsLoadHandler(private val viewModel: CommentsViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
