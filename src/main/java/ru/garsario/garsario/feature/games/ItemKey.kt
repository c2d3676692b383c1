package ru.garsario.garsario.feature.games

/** Ключ элемента LazyList по его индексу в [items]. */
internal class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * The key comes from the item, not the index; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
