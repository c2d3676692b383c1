package ru.garsario.garsario.feature.chats.ui.search

// Тип контента элемента списка результатов: у всех элементов один и тот же (null).
internal class HitListContentTypeLambda(
    private val items: List<MessageSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index; the element is ignored.
        items[index]
        return null
    }
}
