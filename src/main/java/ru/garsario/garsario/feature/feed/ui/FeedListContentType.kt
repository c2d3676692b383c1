package ru.garsario.garsario.feature.feed.ui

/** Тип содержимого по индексу: применяет [contentType] к элементу списка. */
class FeedListContentType(
    private val contentType: (PostItem) -> Any?,
    private val items: List<PostItem>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items; otherwise the list access throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
