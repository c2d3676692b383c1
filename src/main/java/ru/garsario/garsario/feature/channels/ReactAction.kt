/*
 * Callback that forwards a chosen reaction string for one post to the view model's react call.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post

internal class ReactAction(
    private val vm: ChannelsViewModel,
    private val id: String,
    private val post: Post,
) : (String) -> Unit {
    override fun invoke(it: String) {
        vm.react(id, post, it)
    }
}
