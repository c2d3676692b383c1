/*
 * Runs the chat list and archive view models against ChatsServer, a fake backend whose routes the
 * tests set and whose requests they read back with next. signedIn installs a four-chat list and
 * signs in. listModel wires ChatsListViewModel with real repositories over the server's retrofit,
 * socket, disk and auth. The helpers wait on the state flow with a ten-second timeout. Main is
 * swapped for UnconfinedMain before each test, then restored and the server closed after it.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetPlatform
import ru.garsario.garsario.core.net.NetWatch
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.update.UpdateApi
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.channels.ChannelHeaders
import ru.garsario.garsario.feature.channels.ChannelsApi
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi
import ru.garsario.garsario.feature.reads.data.ReadsApi
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.settings.ui.SettingsBadge
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** The chat list pane and the archive, their models wired as the app graph wires them. */
class ChatsListViewModelTest {
    private val s = ChatsServer()
    /**
     * The call engine only builds silent engines with recording signalling, so row call actions
     * run without real media.
     */
    private val rowCalls = ChatRowCall(
        s.chats, s.auth,
        MultiCallEngine({ silentEngine(RecordingSignaling(), s.scope, Dispatchers.IO, CallClock(System::currentTimeMillis)) }, RecordingSignaling(), s.scope, Dispatchers.IO),
    )
    private val visibility = AppVisibility()
    /**
     * Presence uses a NetWatch whose platform always reports NetKind.Other and whose watch returns
     * a no-op closeable.
     */
    private val presence = LiveChatPresence(
        s.retrofit.create(ChatScreenApi::class.java), s.socket, s.auth, s.chats, visibility,
        NetWatch(object : NetPlatform {
            override fun activeKind() = NetKind.Other
            override fun watch(listener: NetPlatform.Listener) = AutoCloseable {}
        }),
        s.scope,
    )
    /**
     * Read by the GET /chats handler each time it answers: archived sets c3's flag, and hidden
     * drops c2 from the reply. Other route handlers flip them, so the next fetch reflects the
     * change.
     */
    @Volatile private var archived = true
    @Volatile private var hidden = false

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    private suspend fun signedIn() {
        // c1 is a direct chat with 2 unread and a last message at seq 7, c2 is a group that
        // disappears once hidden, c3 follows the archived flag, and c4 is a family chat with 4
        // unread.
        s.route("GET /chats") {
            reply(200, """[
                {"id":"c1","type":"direct","title":"Анна","peerId":"u1","unread":2,"lastMessage":{"id":"m1","seq":7,"text":"Привет","senderId":"u1","createdAt":"2026-01-02T10:00:00.000Z"}},
                ${if (hidden) "" else "{\"id\":\"c2\",\"type\":\"group\",\"title\":\"Работа\",\"unread\":0},"}
                {"id":"c3","type":"group","title":"Старое","archived":$archived},
                {"id":"c4","type":"family","familyId":"f1","title":"Семья","unread":4}
            ]""")
        }
        s.signIn()
    }

    /**
     * The view model gets the collaborators the app graph gives it, all built over the same fake
     * server.
     */
    private fun listModel() = ChatsListViewModel(
        s.chats, ReadsRepository(s.retrofit.create(ReadsApi::class.java), s.disk),
        MissedCalls(s.retrofit.create(MissedCallsApi::class.java), s.socket, s.auth, s.scope, s.tokens),
        s.socket, HomeTabs(), s.auth, s.contactNames,
        presence,
        s.retrofit.create(ChannelsApi::class.java), UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk),
        s.disk, ChannelHeaders { s.auth }, s.retrofit, s.api, s.tokens,
        SettingsBadge(
            s.chats, s.auth, UpdateService(s.retrofit.create(UpdateApi::class.java), OkHttpClient(), s.scope),
            SafetyRepository(
                s.retrofit.create(SafetyApi::class.java), s.retrofit.create(AuthApi::class.java), s.auth,
                ReportedContent({ emptySet() }, {}), s.socket, s.scope,
            ),
            s.scope,
        ),
        rowCalls,
    )

    /**
     * Waits until the selection is exactly the given ids, not merely a set that contains them.
     */
    private suspend fun ChatsListViewModel.select(vararg ids: String) {
        ids.forEach(::toggleSelected)
        withTimeout(10_000) { state.first { it.selected == ids.toSet() } }
    }

    /**
     * Returns the first Ready state whose shown ids match the list in order, or fails after ten
     * seconds.
     */
    private suspend fun ChatsListViewModel.shown(ids: List<String>) =
        withTimeout(10_000) { state.first { st -> st.body == ChatsListBody.Ready && st.shown.map { it.id } == ids } }

    @Test
    fun `the pane shows the main chats with the archive apart, and filters and a search narrow them`() = runBlocking<Unit> {
        signedIn()
        val vm = listModel()
        // c3 is archived and c4 is a family chat, so only c1 and c2 are shown in the main list.
        val ready = vm.shown(listOf("c1", "c2"))
        assertEquals(listOf("c3"), ready.archived.map { it.id })
        assertTrue(ready.showArchiveRow)
        // The family chat stays out of the Chats tab and its counter.
        assertEquals(1, ready.unreadChats)

        vm.setFilter(ChatFilter.Unread)
        vm.shown(listOf("c1"))
        vm.setFilter(ChatFilter.Groups)
        // Under the Groups filter the archive row is not shown.
        assertTrue(!vm.shown(listOf("c2")).showArchiveRow)
        vm.setFilter(ChatFilter.All)
        // A search reads the last message too, and «ё» finds «е».
        vm.setQuery("привёт")
        vm.shown(listOf("c1"))
    }

    @Test
    fun `a row whose last message is a photo or a call is previewed by its kind`() = runBlocking<Unit> {
        s.route("GET /chats") {
            reply(200, """[
                {"id":"p","type":"direct","title":"Анна","peerId":"u1","lastMessage":{"id":"m1","senderId":"u1","createdAt":"2026-01-02T10:00:00.000Z","attachments":[{"kind":"image","url":"/uploads/a.png"}]}},
                {"id":"k","type":"direct","title":"Оля","peerId":"u2","lastMessage":{"id":"m2","type":"call","senderId":"u2","createdAt":"2026-01-02T09:00:00.000Z","attachments":{"call":{"status":"ended","video":true}}}}
            ]""")
        }
        s.signIn()
        val rows = listModel().shown(listOf("p", "k")).shown
        // The own id is passed as "me". An image attachment previews as a photo, and a call whose
        // attachment has video true previews as a video call.
        assertEquals(ChatPreview(icon = PreviewIcon.Photo, text = "Фото"), chatPreview(rows[0], "me"))
        assertEquals(ChatPreview(icon = PreviewIcon.VideoCall, text = "Звонок"), chatPreview(rows[1], "me"))
    }

    @Test
    fun `a shown direct chat's peer glows while the server says online, until the socket says otherwise`() = runBlocking<Unit> {
        signedIn()
        // The chats are refreshed and the socket connected first, so c1's peer is known and pushes
        // can arrive.
        s.chats.refresh()
        s.connectSocket()
        s.route("GET /users/u1/presence") { reply(200, """{"online":true}""") }
        visibility.setWindowState(visible = true, minimized = false, focused = true)
        val vm = ChatListPresenceViewModel(presence, HomeTabs())
        // Only peers of the listed shown chats are watched. c1 is the only direct chat among them,
        // so the result should settle on u1.
        val shown = visiblePresenceIds(s.chats.current.value, setOf("c1", "c2", "c3"))
        val online = vm.presence.observe(flowOf(shown), flowOf(true)).stateIn(s.scope, SharingStarted.Eagerly, emptySet())

        withTimeout(10_000) { online.first { it == setOf("u1") } }
        assertTrue(chatHasOnlineGlow(s.chats.current.value.first { it.id == "c1" }, online.value))
        // The route is switched to offline before the push, so a later re-fetch cannot report the
        // peer online again.
        s.route("GET /users/u1/presence") { reply(200, """{"online":false}""") }
        s.push("presence:update", """{"userId":"u1","online":false}""")
        withTimeout(10_000) { online.first { it.isEmpty() } }
    }

    @Test
    fun `selected chats are read, pinned and favourited together, and a refused mute stops the rest`() = runBlocking<Unit> {
        signedIn()
        s.route("POST /chats/c1/pin") { reply(200, "{}") }
        s.route("POST /chats/c2/pin") { reply(200, "{}") }
        s.route("POST /chats/c1/mute") { reply(500, """{"message":"нет"}""") }
        s.route("POST /reads/chats/c1") { reply(200, "{}") }
        val vm = listModel()
        vm.shown(listOf("c1", "c2"))

        // Only chats with something unread are marked; a direct one only while its newest message is still the one shown.
        vm.select("c1", "c2")
        // c1 has 2 unread and its newest message is seq 7, so its read carries seq 7. c2 has
        // nothing unread and gets no request.
        vm.markReadSelected()
        assertEquals("""{"seq":7}""", s.next("/reads/chats/c1").body?.utf8())
        // After a pause, no bulk read request may have gone out; recorded request paths include
        // the /api prefix.
        delay(300)
        assertTrue(s.requests.none { it.url.encodedPath == "/api/reads/chats" })

        vm.select("c1", "c2")
        vm.pinSelected()
        assertEquals("""{"pinned":true}""", s.next("/chats/c1/pin").body?.utf8())
        s.next("/chats/c2/pin")
        // Selection mode ends once both pins have been answered.
        withTimeout(10_000) { vm.state.first { !it.selecting } }

        vm.select("c2")
        // Favouriting c2 alone makes it the only chat under the Favorites filter.
        vm.favoriteSelected()
        vm.setFilter(ChatFilter.Favorites)
        vm.shown(listOf("c2"))
        vm.setFilter(ChatFilter.All)

        vm.select("c1", "c2")
        vm.muteSelected()
        // c1's mute fails with 500, and its message field comes back as the toast. c2's mute must
        // never be sent, because the batch stops at the first refusal.
        s.next("/chats/c1/mute")
        assertEquals("нет", withTimeout(10_000) { vm.messages.first() })
        delay(300)
        assertTrue(s.requests.none { it.url.encodedPath == "/api/chats/c2/mute" })

    }

    @Test
    fun `a row's menu reads, clears and deletes chats, says so, and tells a command the server lacks`() = runBlocking<Unit> {
        signedIn()
        s.route("POST /chats/c1/clear") { reply(200, """{"clearedAt":"2026-01-02T10:00:00.000Z"}""") }
        // The hide handler sets hidden, so the next list fetch leaves c2 out.
        s.route("POST /chats/c2/hide") { hidden = true; reply(200, "{}") }
        s.route("POST /chats/c1/read") { reply(200, "{}") }
        val vm = listModel()
        // c holds the rows for c1 and c2 in that order.
        val c = vm.shown(listOf("c1", "c2")).shown

        // «Отметить прочитанным» reads the chat: the server hears it and the badge goes.
        vm.commands.more(MoreItem.Read, c[0])
        s.next("/chats/c1/read")
        // The local row's unread count must drop to 0 after the server has heard the read.
        withTimeout(10_000) { vm.state.first { st -> st.shown.first { it.id == "c1" }.unread == 0 } }
        vm.commands.more(MoreItem.Clear, c[0])
        assertEquals("Чат очищен", withTimeout(10_000) { vm.messages.first() })
        s.next("/chats/c1/clear")
        vm.commands.more(MoreItem.Delete, c[1])
        assertEquals("Чат удалён", withTimeout(10_000) { vm.messages.first() })
        s.next("/chats/c2/hide")
        // Deleting a chat also removes its row from the local database.
        assertNull(s.db.chats().get("c2"))

        vm.commands.more(MoreItem.Unmute, c[0])
        // No route is set for unmute, and the model reports that with this message.
        assertEquals("Сервер пока этого не умеет — скоро обновим", withTimeout(10_000) { vm.messages.first() })
    }

    @Test
    fun `a person found in the search opens the direct chat with them`() = runBlocking<Unit> {
        signedIn()
        s.route("GET /users/search") { reply(200, """[{"id":"u9","firstName":"Борис","lastName":"Петров"}]""") }
        s.route("POST /chats/direct") { reply(200, """{"id":"c9","type":"direct"}""") }
        val vm = listModel()
        vm.setQuery("Борис")
        withTimeout(10_000) { vm.state.first { it.foundUsers.isNotEmpty() } }
        val opened = CompletableDeferred<ChatRoute>()
        // openDirect posts the user id, then hands the returned route to the callback. The route's
        // title joins the found user's first and last name.
        vm.openDirect("u9") { opened.complete(it) }
        assertEquals("""{"userId":"u9"}""", s.next("/chats/direct").body?.utf8())
        assertEquals(ChatRoute("c9", "Борис Петров", peerId = "u9", type = "direct"), withTimeout(10_000) { opened.await() })
    }

    @Test
    fun `the archive lists archived chats, and one taken out of it goes back to the list`() = runBlocking<Unit> {
        signedIn()
        // The archive handler flips archived, so the next list fetch returns c3 unarchived.
        s.route("POST /chats/c3/archive") { archived = false; reply(200, "{}") }
        s.chats.refresh()
        // The archive model reads the same chats store, and myId comes from the signed-in session.
        val vm = ArchivedChatsViewModel(s.chats, s.auth, rowCalls)
        val old = withTimeout(10_000) { vm.state.first { st -> st.chats.isNotEmpty() } }
        assertEquals(listOf("c3"), old.chats.map { it.id })
        assertEquals("me", old.myId)

        // Swiping Unarchive shows a toast, posts archived false and updates the local row; c3 then
        // leaves the archive list.
        vm.commands.swipe(SwipeKind.Unarchive, old.chats[0])
        assertEquals("Чат вернулся в список", withTimeout(10_000) { vm.messages.first() })
        assertEquals("""{"archived":false}""", s.next("/chats/c3/archive").body?.utf8())
        withTimeout(10_000) { vm.state.first { it.chats.isEmpty() } }
        assertEquals(false, s.db.chats().get("c3")?.archived)
    }
}
