package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.feed.data.Post

// Кастом: произвольная реакция на пост
private class ReactAction(
    private val post: Post,
    private val type: String,
    private val viewModel: ChannelsViewModel,
    private val id: String,
) {
    // Кастом: ставит / снимает реакцию
    suspend operator fun invoke() {
        // Picking the current reaction removes it; a different or absent one sends type.
        if (post.myReaction == type) viewModel.feed.unreact(post.id)
        else viewModel.feed.react(post.id, buildJsonObject { put("type", type) })
        // Runs only when react or unreact returns; an exception skips the refresh.
        viewModel.refresh(id)
    }
}
