package ru.garsario.garsario.feature.chats.ui.search

// Ключ элемента списка результатов: key(index, items[index]).
internal class HitListKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; key also receives the element.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
