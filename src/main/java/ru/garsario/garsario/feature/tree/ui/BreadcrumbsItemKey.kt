package ru.garsario.garsario.feature.tree.ui

/**
 * Ключ крошки: передаёт индекс и id предка в функцию key.
 */
internal class BreadcrumbsItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key receives the ancestor id at that position.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
