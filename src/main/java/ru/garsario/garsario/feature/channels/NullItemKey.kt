/*
 * Key function that returns null for every item.
 */
package ru.garsario.garsario.feature.channels

private object NullItemKey : (Any) -> Any? {
    override fun invoke(v: Any) = null
}
