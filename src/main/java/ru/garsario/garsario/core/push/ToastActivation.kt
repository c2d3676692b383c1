/*
 * Checks activation urls against a strict pattern and queues accepted ones in a channel bounded at
 * 16; offer returns false for a bad url or a full buffer, and never suspends.
 */
package ru.garsario.garsario.core.push

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object ToastActivation {
    /**
     * Holds 16 urls; when full, offer returns false instead of suspending.
     */
    private val channel = Channel<String>(16)
    /**
     * Each queued url goes to one collector.
     */
    val requests: Flow<String> = channel.receiveAsFlow()

    /**
     * The whole string must match, with a lowercase version-4 UUID as UUID.randomUUID() produces.
     */
    fun valid(url: String): Boolean = url.matches(
        Regex("""heon://notification/[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}""")
    )

    fun offer(url: String): Boolean = valid(url) && channel.trySend(url).isSuccess
}
