/*
 * Forwards draft text edits to CommentsViewModel.onDraft as a callback.
 */
package ru.garsario.garsario.feature.feed.ui

@Suppress("UNCHECKED_CAST")
internal class CommentsDraftHandler(private val viewModel: CommentsViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onDraft(text)
}
