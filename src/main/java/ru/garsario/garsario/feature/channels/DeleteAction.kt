/*
 * Callback that only records the post in the shared deleting state; nothing is deleted here.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.Post

internal class DeleteAction(
    private val post: Post,
    private val deletingState: MutableState<Post?>,
) : () -> Unit {
    override fun invoke() {
        deletingState.value = post
    }
}
