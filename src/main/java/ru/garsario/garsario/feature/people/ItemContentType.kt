package ru.garsario.garsario.feature.people

/** Тип содержимого элемента по индексу: применяет [contentType] к элементу [items]. */
class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from items before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
