/*
 * Single-method functional interface, so a lambda can implement it.
 */
package ru.garsario.garsario.feature.chats.data

fun interface MediaPublication {
    /**
     * The write action is passed uninvoked.
     */
    fun publish(write: () -> Unit)
}
