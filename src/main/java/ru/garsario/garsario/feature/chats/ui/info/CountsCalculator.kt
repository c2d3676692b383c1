/*
 * Turns a message list and a set of favourite ids into the two attachment counts the info screen
 * shows.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Считает число вложений чата и число вложений в избранном.
 */
internal class CountsCalculator {
    suspend operator fun invoke(
        msgs: List<ChatMessage>,
        fav: Set<String>,
    ): ChatInfoViewModel.Counts {
        val idx = ChatInfoRules.index(msgs)
        // Media sums all three lists, while starred counts only the media list of the index that
        // ChatInfoRules.starred returns.
        return ChatInfoViewModel.Counts(media = idx.total, starred = ChatInfoRules.starred(idx, fav).media.size)
    }
}
