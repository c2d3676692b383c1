/*
 * Checks that a queued owned request whose owner check turns false is dropped when read, and that
 * the next plain open is delivered instead.
 */
package ru.garsario.garsario.app.nav

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest

class NavRequestsTest {
    @Test
    fun `a request whose owner has gone is dropped and the next one is opened`() = runTest {
        val requests = NavRequests()
        var current = true
        requests.openOwned(ChatRoute("c1")) { current }
        // The owner check is read when the queue is consumed, not when openOwned is called.
        current = false
        requests.open(ChannelRoute("ch1"))
        assertEquals(ChannelRoute("ch1"), requests.ownedRequests.first().route)
    }
}
