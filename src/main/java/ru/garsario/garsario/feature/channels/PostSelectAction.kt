/*
 * Marks a post as selected by adding its id to shared selection state.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

internal class PostSelectAction(
    private val post: Post,
    private val selectedPostsDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The new set replaces the state value instead of mutating it; re-selecting an already
        // selected id leaves the set unchanged.
        selectedPostsDelegate.value = selectedPostsDelegate.value + post.id
    }
}
