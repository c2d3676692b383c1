package ru.garsario.garsario.feature.games

/** Тип содержимого элемента LazyList по его индексу в [items]. */
internal class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The type comes from the item at index; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
