/*
 * Supplies a null key for every item.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
