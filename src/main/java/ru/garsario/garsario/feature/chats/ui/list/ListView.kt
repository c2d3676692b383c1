/*
 * Groups the list's filter, search query and set of selected string keys, with the filter
 * defaulting to All.
 */
package ru.garsario.garsario.feature.chats.ui.list

internal data class ListView(
    val filter: ChatFilter = ChatFilter.All,
    val query: String = "",
    val selected: Set<String> = emptySet(),
)
