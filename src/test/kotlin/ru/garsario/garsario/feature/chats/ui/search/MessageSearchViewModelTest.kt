/*
 * Drives MessageSearchViewModel for one chat against ChatsServer. Its search route answers a first
 * page with a nextBefore cursor, and answers any request carrying before with a final page that
 * has no cursor. Each request the view model makes is taken from s.requests, so the test checks
 * both the state shown and the query sent. The chat id and title reach the view model through
 * SavedStateHandle.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.lifecycle.SavedStateHandle
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** Message search inside one chat: the request, the next page, and the route to a found message. */
class MessageSearchViewModelTest {
    private val s = ChatsServer()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * One search hit as JSON; only the id changes between pages.
     */
    private fun hit(id: String) =
        """{"id":"$id","chatId":"c1","chatType":"direct","chatTitle":"Анна","senderName":"Анна","text":"привет $id","createdAt":"2026-01-02T10:00:00.000Z"}"""

    @Test
    fun `a search in a chat pages by nextBefore and opens the chat at the found message`() = runBlocking<Unit> {
        s.route("GET /chats/search") { r ->
            if (r.url.queryParameter("before") == null) reply(200, """{"items":[${hit("m1")}],"nextBefore":"cur1"}""")
            else reply(200, """{"items":[${hit("m0")}]}""")
        }
        val vm = MessageSearchViewModel(s.api, s.chats, SavedStateHandle(mapOf("chatId" to "c1", "chatTitle" to "Анна")))
        vm.onInput("пр")
        // searched and not loading together mark the first answer as applied.
        val first = withTimeout(10_000) { vm.state.first { it.searched && !it.loading } }
        assertEquals(listOf("m1"), first.items.map { it.id })
        // Requests are polled in order, so this one is the first search.
        val request = s.requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals("пр", request.url.queryParameter("q"))
        assertEquals("c1", request.url.queryParameter("chatId"))

        // loadMore sends the cursor from the first page; the second page carries no nextBefore, so
        // paging ends.
        vm.loadMore()
        val paged = withTimeout(10_000) { vm.state.first { it.items.size == 2 && !it.loadingMore } }
        assertNull(paged.nextBefore)
        assertEquals("cur1", s.requests.poll(10, TimeUnit.SECONDS)!!.url.queryParameter("before"))

        // The route opens the hit's chat and names the hit's message to highlight.
        val route = vm.routeFor(paged.items.last())
        assertEquals("c1", route.chatId)
        assertEquals("m0", route.highlightMessageId)

        // A query shorter than two letters clears the results and asks the server nothing.
        vm.onInput("п")
        assertEquals(emptyList(), vm.state.value.items)
        // No request within 600 ms shows that none was sent at all, not just that none had
        // finished.
        assertNull(s.requests.poll(600, TimeUnit.MILLISECONDS))
    }
}
