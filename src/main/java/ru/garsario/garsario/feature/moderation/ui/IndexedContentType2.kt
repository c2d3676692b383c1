package ru.garsario.garsario.feature.moderation.ui

/**
 * Content type by index: applies [contentType] to `items[index]`.
 *
 * For example of usage, see [androidx.compose.foundation.lazy.items].
 */
internal class IndexedContentType2(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * Same as IndexedContentType: the result may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
