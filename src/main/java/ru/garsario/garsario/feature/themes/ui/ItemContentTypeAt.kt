package ru.garsario.garsario.feature.themes.ui

/** [items(contentType = …)] для списка: тип содержимого по индексу. */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions; index must be valid.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
