package ru.garsario.garsario.feature.channels

internal class VisiblePostsReducer {

    // Drops posts the user has hidden from the current state.
    suspend operator fun invoke(
        current: ChannelsViewModel.State,
        hidden: Set<String>,
    ): ChannelsViewModel.State {
        // Kept posts stay in their original order; other state fields are unchanged.
        val visible = current.posts.filter { ChannelRules.visiblePost(it.id, hidden) }
        return current.copy(posts = visible)
    }
}
