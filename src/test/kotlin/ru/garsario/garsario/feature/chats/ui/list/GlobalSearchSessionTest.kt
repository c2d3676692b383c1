/*
 * Drives GlobalSearchSession with the real global search call, a GlobalSearchBlock fallback over
 * the plain api, and the token store's session epoch. input starts a search, and more fetches the
 * next page with the cursor the last page returned. The state flow reports the items, the loading
 * and searched flags, and which backend answered.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** The chat list's global search, built as ChatsListViewModel builds it. */
class GlobalSearchSessionTest {
    private val s = ChatsServer()

    @AfterTest fun close() = s.close()

    private val session = GlobalSearchSession(
        s.scope,
        s.retrofit.create(GlobalSearchApi::class.java)::search,
        GlobalSearchBlock(s.api)::invoke,
        { s.tokens.sessionEpoch },
    )

    private fun hit(id: String) =
        """{"id":"$id","chatId":"c1","chatType":"group","chatTitle":"Семья","senderName":"Анна","text":"дача","createdAt":"2026-01-02T10:00:00.000Z"}"""

    @Test
    fun `a global search pages by cursor, and falls back to the text search where the server has none`() = runBlocking<Unit> {
        // Without a cursor the server returns one hit and nextCursor k1. With a cursor it returns
        // a last page that has no nextCursor.
        s.route("GET /chats/search-global") { r ->
            if (r.url.queryParameter("cursor") == null) reply(200, """{"scope":"chat-messages","items":[${hit("m1")}],"nextCursor":"k1"}""")
            else reply(200, """{"scope":"chat-messages","items":[${hit("m0")}]}""")
        }
        session.input("дача")
        withTimeout(10_000) { session.state.first { it.searched && !it.loading } }
        session.more()
        // more appends the second page after the first, giving m1 then m0.
        val paged = withTimeout(10_000) { session.state.first { it.items.size == 2 && !it.loading } }
        assertEquals(listOf("m1", "m0"), paged.items.map { it.message.id })
        assertTrue(paged.backendConfirmed)

        // A 404 on the global route sends the session to the plain /chats/search route.
        s.route("GET /chats/search-global") { reply(404, "{}") }
        s.route("GET /chats/search") { reply(200, """{"items":[${hit("m7")}]}""") }
        session.input("дача ")
        val legacy = withTimeout(10_000) { session.state.first { it.searched && !it.loading } }
        assertEquals(listOf("m7"), legacy.items.map { it.message.id })
        // Items from the fallback route are flagged legacy in the state.
        assertTrue(legacy.legacy)
    }
}
