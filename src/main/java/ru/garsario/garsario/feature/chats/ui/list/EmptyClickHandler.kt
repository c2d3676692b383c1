/*
 * A shared click handler that does nothing when invoked.
 */
package ru.garsario.garsario.feature.chats.ui.list

internal object EmptyClickHandler : () -> Unit {
    override fun invoke() {}
}
