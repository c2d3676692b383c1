/*
 * Key function that returns null for any item it is given.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
