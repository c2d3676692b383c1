/*
 * Drives the chat screen's and chat info's view models end to end against one local server. The
 * gateway is built once from the app's own data classes, all sharing that server's retrofit,
 * tokens, database, socket and scope. So every request a model makes lands on routes that a test
 * registers with `s.route`. Each test follows the same steps: register routes, sign in, refresh
 * the chat list, and put a model in the store. It then waits on the model's `state` or `events`
 * flows, or reads the requests the server recorded with `s.next`. Teardown clears the models
 * before the server closes.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModelStore
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine
import ru.garsario.garsario.core.push.TargetHttp
import ru.garsario.garsario.core.push.TargetMessage
import ru.garsario.garsario.core.sound.ChatSounds
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache
import ru.garsario.garsario.feature.chats.data.ChatInfoApi
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository
import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.chats.data.HistoryBoundary
import ru.garsario.garsario.feature.chats.data.ReadStateCache
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoEvent
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites
import ru.garsario.garsario.feature.reads.data.ReadsApi
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** The chat screen's and chat info's models over the gateway the app binds, against the server. */
class ChatScreenJoinedTest {
    /**
     * One server per test instance. Routes registered on it, the signed-in user and the socket are
     * shared by the gateway and by every repository built in the tests.
     */
    private val s = ChatsServer()
    /**
     * Every model is put here so that `close` can end them all through `clear()`, as a screen
     * leaving the back stack would.
     */
    private val store = ViewModelStore()
    /**
     * Built from the same pieces as the app's binding, so message loads, read marks, sends and
     * socket traffic all go through `s`. The call engine is built over recording signaling and
     * makes no real media.
     */
    private val gateway = DefaultChatScreenGateway(
        MentionsLoader(s.retrofit, s.tokens),
        TargetMessage(s.tokens, s.db, TargetHttp(s.server.url("/api").toString()), HistoryBoundary(), s.visibility),
        s.visibility, s.messages, ReadStateCache(s.tokens, { s.auth }, s.visibility), ChatHeaderCache(s.tokens, { s.auth }, s.visibility),
        s.db.messages(), s.outbox(), s.chats, s.api, s.openChats, s.socket,
        ReadsRepository(s.retrofit.create(ReadsApi::class.java), s.disk), ActiveFamily(),
        MultiCallEngine({ silentEngine(RecordingSignaling(), s.scope, Dispatchers.IO, CallClock(System::currentTimeMillis)) }, RecordingSignaling(), s.scope, Dispatchers.IO),
        UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk), s.contactNames, ChatSounds(),
        s.retrofit.create(ChatScreenApi::class.java), AppSettingsRepository(s.retrofit.create(SettingsApi::class.java), s.scope), s.auth, s.scope,
    )

    /**
     * Replaces Main with `UnconfinedMain`, so work the models start on Main runs without a real
     * Android looper.
     */
    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    /**
     * Order matters: models are cleared first, so their coroutines stop before the server and its
     * scope close, and Main is reset last.
     */
    @AfterTest fun close() {
        store.clear()
        s.close()
        Dispatchers.resetMain()
    }

    @Test
    fun `an opened chat shows the server's messages, is marked read once seen, and an answer goes to the server`() = runBlocking<Unit> {
        // The unread count of 1 is what makes the later read mark meaningful.
        s.route("GET /chats") { reply(200, """[{"id":"c1","type":"direct","title":"Анна","peerId":"u1","unread":1}]""") }
        // A single message, m1, from the peer is the whole history the chat screen will load.
        s.route("GET /chats/c1/messages") {
            reply(200, """[{"id":"m1","chatId":"c1","senderId":"u1","text":"Привет","createdAt":"2026-01-02T10:00:00.000Z"}]""")
        }
        s.route("POST /chats/c1/read") { reply(200, "{}") }
        // Answers the send with the server's id m2 and the same clientId the app put in the body.
        // The feed asserted later holds only m2 and m1, so the queued copy does not stay beside
        // the confirmed one.
        s.route("POST /chats/c1/messages") { r ->
            val clientId = Regex("\"clientId\":\"([^\"]+)\"").find(r.body!!.utf8())!!.groupValues[1]
            reply(200, """{"id":"m2","chatId":"c1","senderId":"me","text":"Ответ","clientId":"$clientId","createdAt":"2026-01-02T10:01:00.000Z"}""")
        }
        // Signing in and refreshing the list come before the model is built, so the chat c1 is
        // already known when it opens.
        s.signIn()
        s.chats.refresh()
        val vm = ChatViewModel(ChatRoute("c1", "Анна", peerId = "u1", type = "direct"), gateway, s.scope, ChatQuoteResolver(gateway))
        // Keyed by chat id; `close` clears it.
        store.put("c1", vm)
        // Keeps only message rows, in feed order, so day headers and other rows do not affect the
        // comparisons.
        fun ids(st: ChatUiState) = st.rows.filterIsInstance<ChatRow.Message>().map { it.message.id }

        // Waits until the server's page has reached the feed before the message can be reported as
        // seen.
        withTimeout(10_000) { vm.state.first { ids(it) == listOf("m1") } }
        vm.onVisibleMessages(setOf("m1"))
        // Suspends until the app posts the read mark for c1. The test only goes on if seeing m1
        // led to that request.
        s.next("/chats/c1/read")

        vm.onInputChange(TextFieldValue("Ответ"))
        vm.send()
        // The body of the next POST to the messages path must carry the typed text.
        assertTrue(""""text":"Ответ"""" in s.next("/chats/c1/messages").body!!.utf8())
        // Newest first: the confirmed answer m2 sits above m1.
        val sent = withTimeout(10_000) { vm.state.first { ids(it) == listOf("m2", "m1") } }
        assertEquals("", vm.input.text)
        // The first row is m2, sent by the signed-in user, so it is shown as mine.
        assertTrue(sent.rows.filterIsInstance<ChatRow.Message>().first().mine)
    }

    @Test
    fun `a found message older than the loaded page is reached by paging the history in, then lit up`() = runBlocking<Unit> {
        val start = Instant.parse("2026-01-02T10:00:00Z")
        // 100 messages one minute apart: m0 is the oldest at 10:00 and m99 the newest. Each
        // message is paired with its time so the route below can filter by it.
        val all = (0 until 100).map { i -> start.plusSeconds(60L * i) to """{"id":"m$i","chatId":"c1","senderId":"u1","text":"$i","createdAt":"${start.plusSeconds(60L * i)}"}""" }
        s.route("GET /chats") { reply(200, """[{"id":"c1","type":"direct","title":"Анна","peerId":"u1"}]""") }
        // Pages like a real history endpoint. With no `before` the bound is `Instant.MAX`, so the
        // first page is m60..m99. Before m60 the next page is m20..m59, and before m20 it is
        // m0..m19. Reaching m0 therefore takes three requests.
        s.route("GET /chats/c1/messages") { r ->
            val before = r.url.queryParameter("before")?.let(Instant::parse) ?: Instant.MAX
            reply(200, all.filter { it.first < before }.takeLast(40).joinToString(",", "[", "]") { it.second })
        }
        s.signIn()
        s.chats.refresh()
        // Opening with `highlightMessageId` m0 asks the model to find a message far below the
        // first page.
        val vm = ChatViewModel(ChatRoute("c1", "Анна", peerId = "u1", type = "direct", highlightMessageId = "m0"), gateway, s.scope, ChatQuoteResolver(gateway))
        store.put("c1", vm)

        // The scroll event comes first, while the feed may still be filling in.
        assertEquals(ChatEvent.ScrollToMessage("m0"), withTimeout(10_000) { vm.events.first() })
        // All 100 ids, newest first, which is the feed order.
        val whole = (99 downTo 0).map { "m$it" }
        // The whole history stands in the feed, with no gap before the found message, which is lit.
        withTimeout(10_000) { vm.state.first { st -> st.rows.filterIsInstance<ChatRow.Message>().map { it.message.id } == whole && st.highlightId == "m0" } }
    }

    @Test
    fun `a direct chat's info loads the peer's card again when the server says the peer changed it`() = runBlocking<Unit> {
        // A var that the route lambda reads on every request, so changing it changes what the next
        // GET /users/u1 returns.
        var bio = "Старое"
        s.route("GET /chats") { reply(200, """[{"id":"c1","type":"direct","title":"Анна","peerId":"u1"}]""") }
        s.route("GET /users/u1") { reply(200, """{"id":"u1","firstName":"Анна","bio":"$bio"}""") }
        s.signIn()
        s.chats.refresh()
        // The socket must be connected for the `user:updated` push below to reach the model.
        s.connectSocket()
        val vm = ChatInfoViewModel(
            ChatInfoRoute("c1", "Анна", peerId = "u1", type = "direct"), gateway,
            ChatInfoRepository(s.retrofit.create(ChatInfoApi::class.java), s.disk, s.db.messages()), s.chats,
            UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk), MediaFavorites(),
            GroupLeaveRepository(s.retrofit, s.tokens), s.scope,
        )
        store.put("c1", vm)
        // The first card load shows the old bio.
        withTimeout(10_000) { vm.state.first { it.card?.bio == "Старое" } }
        bio = "Новое"
        // Only the user id is pushed. The new bio can appear only if the model asks /users/u1
        // again.
        s.push("user:updated", """{"userId":"u1"}""")
        withTimeout(10_000) { vm.state.first { it.card?.bio == "Новое" } }
    }

    @Test
    fun `a group's info lists its members, its owner changes its photo, and leaving is confirmed by the server`() = runBlocking<Unit> {
        // The group with membersCount 2 matches the two members returned below.
        s.route("GET /chats") { reply(200, """[{"id":"g1","type":"group","title":"Друзья","membersCount":2}]""") }
        // The owner role in this reply is what lets the test change the group photo.
        s.route("GET /chats/g1/members") {
            reply(200, """{"myRole":"owner","members":[{"id":"me","firstName":"Я"},{"id":"u1","firstName":"Анна"}]}""")
        }
        s.route("POST /chats/g1/avatar") { reply(200, """{"avatarUrl":"/uploads/g1.png"}""") }
        s.route("POST /chats/g1/leave") { reply(200, """{"ok":true,"left":true,"chatId":"g1"}""") }
        s.signIn()
        s.chats.refresh()
        val vm = ChatInfoViewModel(
            ChatInfoRoute("g1", "Друзья", type = "group"), gateway,
            ChatInfoRepository(s.retrofit.create(ChatInfoApi::class.java), s.disk, s.db.messages()), s.chats,
            UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk), MediaFavorites(),
            GroupLeaveRepository(s.retrofit, s.tokens), s.scope,
        )
        store.put("g1", vm)
        // Members load separately from the rest of the state, so the test waits for them to be
        // non-null.
        val loaded = withTimeout(10_000) { vm.state.first { it.members != null } }
        assertEquals(listOf("me", "u1"), loaded.members!!.members.map { it.id })
        // Follows from `myRole` being owner in the members reply.
        assertTrue(loaded.canChangeGroupAvatar)

        // Writes a three-byte file with a nanoTime name under target/test-home, so runs do not
        // clash. The creation of the parent folder comes first so the write succeeds on a clean
        // checkout.
        val photo = java.io.File("target/test-home/group-${System.nanoTime()}.png").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        vm.uploadGroupAvatar(photo)
        // The success snack is awaited before the request is read, so the upload has surely been
        // sent by then.
        assertEquals(ChatInfoEvent.Snack("Фото группы обновлено"), withTimeout(10_000) { vm.events.first() })
        val upload = s.next("/chats/g1/avatar").body!!.utf8()
        // The multipart body must name the file and carry the image/png type. On failure the
        // message shows the whole body.
        assertTrue("filename=\"${photo.name}\"" in upload && "Content-Type: image/png" in upload, upload)

        // Leaving takes two steps: the request, then the confirmation. The LeftGroup event arrives
        // only after the server's reply to POST /chats/g1/leave.
        vm.requestLeave()
        vm.confirmLeave()
        assertEquals(ChatInfoEvent.LeftGroup("g1"), withTimeout(10_000) { vm.events.first() })
    }
}
