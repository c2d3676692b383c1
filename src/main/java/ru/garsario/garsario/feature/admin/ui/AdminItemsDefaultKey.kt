/*
 * A key function that returns null for every item, so no explicit key is given.
 */
package ru.garsario.garsario.feature.admin.ui

object AdminItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
