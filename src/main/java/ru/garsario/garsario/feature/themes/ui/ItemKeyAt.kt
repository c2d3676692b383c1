package ru.garsario.garsario.feature.themes.ui

/** [items(key = …)] для списка: ключ по индексу. */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
