package ru.garsario.garsario.feature.people

/** Ключ элемента по индексу: применяет [key] к элементу [items]. */
class ItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
