/*
 * Key function that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.channels

object ChannelsListNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
		return null
    }
}
