/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package ru.garsario.garsario.feature.calls.screen.invite

private class ItemContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType.invoke(items[index])
}
