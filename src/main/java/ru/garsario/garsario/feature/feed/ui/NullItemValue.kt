/*
 * Item mapper that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.feed.ui

internal object NullItemValue : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
