package ru.garsario.garsario.feature.moderation.ui

/**
 * Item key by index: applies [key] to `items[index]`.
 *
 * For example of usage, see [androidx.compose.foundation.lazy.items].
 */
internal class IndexedKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    /**
     * index must be inside items; items is read when called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
