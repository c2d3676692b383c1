package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.ui.search.MessageSearchHit

/** A global-search hit with the categories it matched. */
data class GlobalHit(
    val message: MessageSearchHit,
    val categories: List<SearchCategory>,
)
