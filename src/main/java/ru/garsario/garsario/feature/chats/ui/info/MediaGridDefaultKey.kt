/*
 * An index-based key function that returns null for every index.
 */
package ru.garsario.garsario.feature.chats.ui.info

object MediaGridDefaultKey : (Int) -> Any? {

    override fun invoke(item: Int): Any? = null
}
