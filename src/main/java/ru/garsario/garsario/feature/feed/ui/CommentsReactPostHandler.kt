/*
 * Forwards post reaction text to CommentsViewModel.reactPost as a callback.
 */
package ru.garsario.garsario.feature.feed.ui

@Suppress("UNCHECKED_CAST")
internal class CommentsReactPostHandler(private val viewModel: CommentsViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.reactPost(text)
}
