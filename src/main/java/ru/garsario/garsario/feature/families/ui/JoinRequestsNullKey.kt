/*
 * Key function that ignores its argument and returns null for every item.
 */
package ru.garsario.garsario.feature.families.ui

internal object JoinRequestsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
