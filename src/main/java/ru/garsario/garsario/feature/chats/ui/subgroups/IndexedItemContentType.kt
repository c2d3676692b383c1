package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Still reads items[index], so an out-of-range index throws, but every row gets the same null
 * content type.
 */
class IndexedItemContentType(
    private val items: List<ChatSummary>
) : (Int) -> Any? {
    // Тип контента не задаётся: всегда null.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
