/*
 * Key function that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.events.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
