package ru.garsario.garsario.feature.feed.ui

/** Ключ элемента по индексу: применяет [key] к элементу списка. */
class FeedListKey(
    private val key: (PostItem) -> Any?,
    private val items: List<PostItem>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items; otherwise the list access throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
