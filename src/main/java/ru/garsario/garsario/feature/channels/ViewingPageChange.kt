/*
 * Page-change callback that stores the post and the new page index together as one pair in shared
 * state.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

internal class ViewingPageChange(
    private val post: Post,
    private val viewingState: MutableState<Pair<Post?, Int>>,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        viewingState.value = post to it
    }
}
