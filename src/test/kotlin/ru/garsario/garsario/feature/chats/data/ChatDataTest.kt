/*
 * Drives the chat data layer end to end against the loopback ChatsServer. Each test sets REST
 * routes, signs in and loads the list through loadList, then calls a repository, the outbox or an
 * inbox. It then checks both the requests the server recorded and the rows left in Room. Work runs
 * on the server's IO scope, so results are awaited by polling Room or a flow under a ten-second
 * timeout. Routes must be set before the call that reaches them, since an unrouted path is
 * answered 404.
 */
package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.core.net.ConnectivityStatus
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.ProbeResult
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** The chat list, the row actions, the outbox and the socket events, as the app wires them. */
class ChatDataTest {
    /**
     * Built with the test instance and closed after each test, so every test gets its own
     * database, socket and request queue.
     */
    private val s = ChatsServer()

    @AfterTest fun close() = s.close()

    /**
     * c1 is a direct chat with peer u1, two unread and a last message, and c2 an archived group;
     * the row actions all act on c1, and peerId u1 is what ties a user block to that row.
     */
    private val chatJson = """[
        {"id":"c1","type":"direct","title":"Анна","peerId":"u1","unread":2,"pinned":false,
         "lastMessage":{"id":"m1","text":"Привет","senderId":"u1","createdAt":"2026-01-02T10:00:00.000Z","sender":{"firstName":"Анна"}}},
        {"id":"c2","type":"group","title":"Семья","unread":0,"archived":true}
    ]"""

    /**
     * The route is set before refresh asks for it, and signIn runs first so the session is
     * authenticated as me; refresh must report success, then the wait lasts until current carries
     * both chats.
     */
    private suspend fun loadList() {
        s.route("GET /chats") { reply(200, chatJson) }
        s.signIn()
        assertTrue(s.chats.refresh())
        withTimeout(10_000) { s.chats.current.first { it.size == 2 } }
    }

    /**
     * Polls chats.chat every 20 ms until the row exists and fails after ten seconds, so callers
     * always get a non-null summary.
     */
    private suspend fun chat(id: String) = withTimeout(10_000) {
        var c: ChatSummary? = null
        while (c == null) { c = s.chats.chat(id); if (c == null) delay(20) }
        c
    }

    @Test
    fun `the chat list is read from GET chats into Room and the current list`() = runBlocking {
        loadList()
        val c1 = chat("c1")
        assertEquals("Анна", c1.title)
        assertEquals(2, c1.unread)
        assertEquals("Привет", c1.lastText)
        assertEquals("u1", c1.lastSenderId)
        assertEquals(Instant.parse("2026-01-02T10:00:00Z"), c1.lastAt)
        assertTrue(chat("c2").archived)
    }

    @Test
    fun `a pin goes to the server first, then Room, and a refused pin changes nothing`() = runBlocking {
        loadList()
        s.route("POST /chats/c1/pin") { reply(200, "{}") }
        s.chats.setPinned("c1", true)
        // next passes over loadList's GET users/me and GET chats and returns this POST, whose body
        // must be exactly the pinned flag.
        assertEquals("""{"pinned":true}""", s.next("/chats/c1/pin").body?.utf8())
        withTimeout(10_000) { s.chats.current.first { list -> list.any { it.id == "c1" && it.pinned } } }

        s.route("POST /chats/c1/mute") { reply(400, """{"error":"no"}""") }
        // A 400 makes setMuted throw, and Room must still read false afterwards, so a refused mute
        // leaves nothing behind.
        assertFailsWith<Exception> { s.chats.setMuted("c1", true) }
        assertEquals(false, s.db.chats().get("c1")?.muted)
    }

    @Test
    fun `archiving is undone locally when the server refuses it`() = runBlocking {
        loadList()
        s.route("POST /chats/c1/archive") { reply(500, "{}") }
        // Only the end state is checked: after the 500 the row's archived flag reads false again.
        assertFailsWith<Exception> { s.chats.setArchived("c1", true) }
        assertEquals(false, s.db.chats().get("c1")?.archived)
    }

    @Test
    fun `mark unread and block are sent with their bodies and land in Room`() = runBlocking {
        loadList()
        s.route("POST /chats/c1/unread") { reply(200, "{}") }
        s.route("POST /users/u1/block") { reply(200, "{}") }
        s.chats.setMarkedUnread("c1", true)
        assertEquals("""{"unread":true}""", s.next("/chats/c1/unread").body?.utf8())
        assertEquals(true, s.db.chats().get("c1")?.markedUnread)
        // Blocking goes by user id, yet the flag lands on chat c1 because c1's peerId is u1.
        s.chats.setBlocked("u1", true)
        s.next("/users/u1/block")
        assertEquals(true, s.db.chats().get("c1")?.peerBlocked)
    }

    @Test
    fun `a text written while the server is unreachable waits in the outbox and goes out on reconnect`() = runBlocking {
        loadList()
        // Switches the route below from 503 to 200, so the first send fails and the later resend
        // succeeds.
        var up = false
        s.route("POST /chats/c1/messages") { r ->
            if (!up) reply(503, "{}")
            else {
                // Echoes the request's clientId back, so the reply names the local row it
                // confirms; the test later expects that row replaced by m2.
                val clientId = Regex("\"clientId\":\"([^\"]+)\"").find(r.body!!.utf8())!!.groupValues[1]
                reply(200, """{"id":"m2","chatId":"c1","senderId":"me","text":"ещё","clientId":"$clientId","createdAt":"2026-01-02T11:00:00.000Z"}""")
            }
        }
        val outbox = s.outbox()
        // The returned id names the Room row, and the prefix shows it is a local id rather than a
        // server one.
        val localId = outbox.enqueueText("c1", "ещё", null)!!
        assertTrue(localId.startsWith(ChatMessage.LOCAL_ID_PREFIX))
        s.next("/chats/c1/messages")
        // After the 503 the row is Failed yet still pending; the next test shows that a 403 leads
        // to no resend.
        withTimeout(10_000) { while (s.db.messages().get(localId)?.status != SendStatus.Failed.key) delay(20) }
        assertTrue(s.db.messages().get(localId)!!.pending)

        // up is flipped before the socket connects, because the reconnect is what sends the
        // message again, and it must meet the 200 answer.
        up = true
        s.connectSocket()
        val sent = s.next("/chats/c1/messages").body!!.utf8()
        assertTrue(""""clientId":"$localId"""" in sent && """"text":"ещё"""" in sent, sent)
        withTimeout(10_000) { while (s.db.messages().get("m2") == null) delay(20) }
        // Once the server row m2 is stored the local row is gone, so only the server's copy
        // remains.
        assertNull(s.db.messages().get(localId))
    }

    @Test
    fun `a text the server refuses is marked failed with its reason and not resent on reconnect`() = runBlocking {
        loadList()
        s.route("POST /chats/c1/messages") { reply(403, "{}") }
        val localId = s.outbox().enqueueText("c1", "нельзя", null)!!
        s.next("/chats/c1/messages")
        // The failure note is looked up by user and local id; the wait ends once the refusal has
        // been recorded.
        withTimeout(10_000) { while (OutboxFailures.ledger.note("me", localId) == null) delay(20) }
        assertEquals("Отправить не удалось: нет доступа к этому чату.", OutboxFailures.ledger.note("me", localId))
        assertEquals(SendStatus.Failed.key, s.db.messages().get(localId)?.status)
        // next already took the first POST off the queue, so any message request still recorded
        // after connecting and half a second would be a resend; recorded paths keep their /api
        // prefix.
        s.connectSocket()
        delay(500)
        assertTrue(s.requests.none { it.url.encodedPath == "/api/chats/c1/messages" })
    }

    @Test
    fun `a photo from disk is uploaded first, then sent with the url the server gave it`() = runBlocking {
        loadList()
        s.route("POST /chats/upload") { reply(200, """{"url":"/uploads/p.png","size":3}""") }
        s.route("POST /chats/c1/messages") { r ->
            val clientId = Regex("\"clientId\":\"([^\"]+)\"").find(r.body!!.utf8())!!.groupValues[1]
            reply(200, """{"id":"m3","chatId":"c1","senderId":"me","attachments":[{"kind":"image","url":"/uploads/p.png"}],"clientId":"$clientId","createdAt":"2026-01-02T11:00:00.000Z"}""")
        }
        val photo = java.io.File("target/test-home/p-${System.nanoTime()}.png").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val localId = s.outbox().enqueueAttachments("c1", listOf(Attachment(kind = "image", url = "file://" + photo.absolutePath, name = "p.png", mime = "image/png")))

        val upload = s.next("/chats/upload").body!!.utf8()
        assertTrue("filename=\"p.png\"" in upload && "Content-Type: image/png" in upload, upload)
        val sent = s.next("/chats/c1/messages").body!!.utf8()
        // The message request follows the multipart upload and carries the url the upload answered
        // with, plus the local id as clientId.
        assertTrue(""""url":"/uploads/p.png"""" in sent && """"clientId":"$localId"""" in sent, sent)
        withTimeout(10_000) { while (s.db.messages().get("m3") == null) delay(20) }
        assertNull(s.db.messages().get(localId))
    }

    @Test
    fun `socket message events are applied to Room`() = runBlocking {
        loadList()
        s.connectSocket()
        s.push("message:new", """{"id":"m9","chatId":"c1","senderId":"u1","text":"новое","createdAt":"2026-01-03T10:00:00.000Z"}""")
        withTimeout(10_000) { while (s.db.messages().get("m9") == null) delay(20) }
        assertEquals("новое", s.messages.get("m9")?.text)

        s.push("message:edited", """{"id":"m9","chatId":"c1","senderId":"u1","text":"правка","createdAt":"2026-01-03T10:00:00.000Z"}""")
        withTimeout(10_000) { while (s.messages.get("m9")?.text != "правка") delay(20) }
        s.push("message:deleted", """{"id":"m9","chatId":"c1"}""")
        withTimeout(10_000) { while (s.db.messages().get("m9") != null) delay(20) }
    }

    @Test
    fun `a message arriving on the socket makes the inbox load the chat's latest page`() = runBlocking<Unit> {
        loadList()
        s.route("GET /chats/c1/messages") {
            reply(200, """[{"id":"m5","chatId":"c1","senderId":"u1","text":"история","createdAt":"2026-01-02T09:00:00.000Z"}]""")
        }
        // ChatInbox is not part of ChatsServer, so it is wired here from the server's parts, with
        // a fresh AppVisibility and a ConnectivityStatus whose network flow is empty.
        val inbox = ChatInbox(
            s.messages, s.chats, s.auth, s.tokens, ru.garsario.garsario.core.push.AppVisibility(), s.visibility, s.socket,
            ru.garsario.garsario.core.net.ConnectivityStatus(
                { kotlinx.coroutines.flow.emptyFlow() }, { ru.garsario.garsario.core.net.NetKind.Other }, s.socket, s.scope,
                kotlin.time.TimeSource.Monotonic,
            ),
            s.openChats, s.scope,
        )
        inbox.start()
        s.connectSocket()
        // The notification names m6, yet the route answers with m5, so finding m5 in Room proves
        // the inbox fetched the chat's page rather than storing the event.
        s.push("notification", """{"chatId":"c1","id":"m6"}""")
        withTimeout(10_000) { while (s.db.messages().get("m5") == null) delay(20) }
        assertNotNull(s.messages.get("m5"))
    }

    @Test
    fun `the HTTPS fallback polls the chat list again when the app comes back to the foreground`() = runBlocking<Unit> {
        loadList()
        // Takes loadList's GET chats off the queue, so the next call at the end can only match a
        // later poll.
        s.next("/chats")
        val clock = TestTimeSource()
        // The test clock and a probe that always answers Reachable let the fallback open without
        // real waiting or network access.
        val net = ConnectivityStatus({ flowOf(NetKind.Other) }, { NetKind.Other }, s.socket, s.scope, clock, probe = { ProbeResult.Reachable })
        val visibility = AppVisibility()
        ChatInbox(s.messages, s.chats, s.auth, s.tokens, visibility, s.visibility, s.socket, net, s.openChats, s.scope).start()
        net.start()
        // Past the 3-second grace period the probe runs and the fallback opens; in the background no poll runs.
        withTimeout(10_000) { while (!net.httpsFallbackAvailable.value) { clock += 5.seconds; delay(200) } }
        delay(500)
        visibility.setWindowState(visible = true, minimized = false, focused = true)
        // Fails after ten seconds unless a new GET chats arrives once the window is reported
        // visible and focused.
        s.next("/chats")
    }

    @Test
    fun `a voice note heard is marked listened on the server, then in Room, and a refused mark is not kept`() = runBlocking {
        loadList()
        s.connectSocket()
        val voice = """"attachments":[{"kind":"audio","url":"/uploads/v.ogg"}]"""
        // Two voice messages from u1, so the accepted mark and the refused mark can be told apart.
        s.push("message:new", """{"id":"v1","chatId":"c1","senderId":"u1",$voice,"createdAt":"2026-01-03T10:00:00.000Z"}""")
        s.push("message:new", """{"id":"v2","chatId":"c1","senderId":"u1",$voice,"createdAt":"2026-01-03T10:01:00.000Z"}""")
        withTimeout(10_000) { while (s.db.messages().get("v2") == null) delay(20) }
        s.route("POST /chats/c1/messages/v1/listened") { reply(200, "{}") }
        s.route("POST /chats/c1/messages/v2/listened") { reply(500, "{}") }

        // markListened reports true when the server takes the mark, and only then does listenedBy
        // gain me.
        assertTrue(s.messages.markListened("c1", "v1", "me") { true })
        assertEquals(listOf("me"), s.messages.get("v1")!!.attachments.single().listenedBy)
        // A 500 makes it report false, and Room keeps the empty listener list.
        assertEquals(false, s.messages.markListened("c1", "v2", "me") { true })
        assertEquals(emptyList(), s.messages.get("v2")!!.attachments.single().listenedBy)
    }
}
