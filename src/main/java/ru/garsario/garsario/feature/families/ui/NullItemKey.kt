/*
 * Key function that ignores its argument and returns null for every item.
 */
package ru.garsario.garsario.feature.families.ui

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
