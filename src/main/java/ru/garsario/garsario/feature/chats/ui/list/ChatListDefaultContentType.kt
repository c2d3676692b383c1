/*
 * Returns null as the content type for every item, whatever it is given.
 */
package ru.garsario.garsario.feature.chats.ui.list

object ChatListDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? = null
}
