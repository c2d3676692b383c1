/*
 * Checkbox callback that keeps a post's id in the shared selection set only while it is checked.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

internal class PostSelectionToggle(
    private val post: Post,
    private val selectedPostsDelegate: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set replaces the old one in MutableState rather than being mutated. Adding a
        // present id or removing an absent one leaves the contents unchanged.
        selectedPostsDelegate.value = if (checked) {
            selectedPostsDelegate.value + post.id
        } else {
            selectedPostsDelegate.value - post.id
        }
    }
}
