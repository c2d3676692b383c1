/*
 * Marks this comment as the selected one by writing it into a shared MutableState.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.PostComment

@Suppress("UNCHECKED_CAST")
internal class CommentSelectAction(
    private val comment: PostComment,
    private val selectedState: MutableState<PostComment?>
) : () -> Unit {
    override fun invoke() {
        // This overwrites whatever comment was selected before.
        selectedState.value = comment
    }
}
