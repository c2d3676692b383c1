/*
 * Binds one comment to CommentsViewModel.reactComment, so callers pass only the reaction text.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.feed.data.PostComment

@Suppress("UNCHECKED_CAST")
internal class CommentReactionHandler(
    private val vm: CommentsViewModel,
    private val comment: PostComment
) : (String) -> Unit {
    override fun invoke(text: String) = vm.reactComment(comment, text)
}
