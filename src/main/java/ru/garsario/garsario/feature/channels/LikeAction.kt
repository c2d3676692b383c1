/*
 * Callback that likes a post through the view model.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post

internal class LikeAction(
    private val c: HeonChannel?,
    private val vm: ChannelsViewModel,
    private val id: String,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        // Does nothing unless the channel is known, subscribed and has likes enabled.
        if (c != null && c.subscribed && c.likesEnabled) vm.like(id, post)
    }
}
