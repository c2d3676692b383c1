/*
 * Toggles a like on a post, picking unreact or a "like" reaction from the post's current liked
 * flag, then refreshes the view model.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.feed.data.Post

// Кастом: тумблер лайка на посте
private class LikeAction(
    private val post: Post,
    private val viewModel: ChannelsViewModel,
    private val id: String,
) {
    // Кастом: ставит / снимает лайк
    suspend operator fun invoke() {
        if (post.liked) viewModel.feed.unreact(post.id)
        else viewModel.feed.react(post.id, buildJsonObject { put("type", "like") })
        // Runs after either branch and passes the given id, not post.id; if the feed call throws,
        // the refresh is skipped.
        viewModel.refresh(id)
    }
}
