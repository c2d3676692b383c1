/*
 * Returns null as the key for any item and ignores its argument.
 */
package ru.garsario.garsario.feature.chats.ui.list

object ChatListDefaultKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? = null
}
