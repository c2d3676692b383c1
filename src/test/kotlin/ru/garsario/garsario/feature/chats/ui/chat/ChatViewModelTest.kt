/*
 * Tests the chat view model one job at a time against an in-memory gateway that writes each call
 * it gets as a short string in `calls`. Tests seed the gateway's `store`, `chatList` and answer
 * fields, open a model, and then check its `state`, its `events`, or the strings in `calls`. All
 * work runs on one `UnconfinedTestDispatcher` that is also installed as Main, so a model's
 * launched coroutines finish before the next line of the test. Delays such as typing clears and
 * highlight fades move only with `advanceTimeBy`.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModelStore
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.feature.chats.data.OlderResult
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/** The chat screen's view model over an in-memory gateway, one test per job of the screen. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModelTest {
    /**
     * Shared by Main, the gateway's computation dispatcher and `runTest`, so every coroutine runs
     * eagerly on one virtual clock.
     */
    private val main = UnconfinedTestDispatcher()
    private val store = ViewModelStore()
    /**
     * A new gateway per test instance; its `now` is fixed at 12:00 UTC and its zone is UTC.
     */
    private val gw = FakeChatScreenGateway(main)
    private val direct = ChatRoute("c1", "Анна", peerId = "u1", type = "direct")

    @BeforeTest fun setUp() = Dispatchers.setMain(main)

    @AfterTest fun tearDown() {
        store.clear()
        Dispatchers.resetMain()
    }

    /**
     * The sender name follows from the sender: "me" is Ира and anyone else is Анна. The time is
     * parsed from an ISO string.
     */
    private fun msg(id: String, sender: String, text: String?, at: String, chat: String = "c1") =
        ChatMessage(id, chat, sender, text, Instant.parse(at), senderName = if (sender == "me") "Ира" else "Анна")

    /**
     * Models run in `backgroundScope`, which is cancelled when the test ends. The store key adds
     * the current key count to the chat id, so two models on the same chat can stay open in one
     * test.
     */
    private fun TestScope.open(route: ChatRoute = direct): ChatViewModel =
        ChatViewModel(route, gw, backgroundScope, ChatQuoteResolver(gw)).also { store.put(route.chatId + store.keys().size, it) }

    /**
     * Reads the current state value directly, since the unconfined dispatcher has already applied
     * every update.
     */
    private fun ChatViewModel.messageRows() = state.value.rows.filterIsInstance<ChatRow.Message>()

    @Test
    fun `opening a chat shows its feed newest first with day headers, read marks, and marks it read once seen`() = runTest(main) {
        // Two days (9 and 10 May in UTC) and one message of mine between two from the peer.
        gw.store.value = listOf(
            msg("m1", "u1", "вчера", "2024-05-09T08:00:00Z"),
            msg("m2", "me", "прочитано", "2024-05-10T11:00:00Z"),
            msg("m3", "u1", "новое", "2024-05-10T11:30:00Z"),
        )
        val vm = open()
        assertEquals(listOf("m3", "m2", "m1"), vm.messageRows().map { it.message.id })
        // One header per calendar day in the gateway's UTC zone: 9 May and 10 May give 2.
        assertEquals(2, vm.state.value.rows.count { it is ChatRow.Day })
        // My m2 at 11:00 shows as Read because the gateway's read state gives readAt 11:59, which
        // is 60 s before `now`.
        assertEquals(Delivery.Read, vm.messageRows().single { it.mine }.delivery)
        assertTrue("opened c1" in gw.calls && "sync c1" in gw.calls)

        // Seeing only the oldest message does not mark the chat read. That needs the newest one,
        // m3.
        vm.onVisibleMessages(setOf("m1"))
        assertFalse("read c1" in gw.calls, "the newest message is not on screen yet")
        vm.onVisibleMessages(setOf("m2", "m3"))
        // m3 seen a second time must not send a second read mark; the count below stays at 1.
        vm.onVisibleMessages(setOf("m3"))
        assertEquals(1, gw.calls.count { it == "read c1" })

        // A new newest message, m4, arrives. Seeing it must mark the chat read again, so the count
        // goes to 2.
        gw.store.value = gw.store.value + msg("m4", "u1", "ещё", "2024-05-10T11:50:00Z")
        vm.onVisibleMessages(setOf("m4"))
        assertEquals(2, gw.calls.count { it == "read c1" })
    }

    @Test
    fun `scrolling to the old end shows stored pages first, then asks the server for older ones`() = runTest(main) {
        // 60 stored messages one minute apart. `countMessages` reports 60, so the model knows more
        // is stored than the first page shows.
        gw.store.value = (1..60).map { msg("m$it", "u1", "$it", Instant.parse("2024-05-10T00:00:00Z").plusSeconds(it * 60L).toString()) }
        val vm = open()
        assertEquals(ChatViewModel.PAGE, vm.messageRows().size)
        // The first near-top is served from the store and asks the server for nothing.
        vm.onNearTop()
        assertEquals(60, vm.messageRows().size)
        assertFalse(gw.calls.any { it.startsWith("older") })
        // From here the server reports no more history.
        gw.older = OlderResult(0, hasMore = false)
        vm.onNearTop()
        // After `hasMore` false, further near-tops must not call `loadOlder` again.
        vm.onNearTop()
        assertEquals(1, gw.calls.count { it == "older c1" }, "no more history: no second request")
    }

    @Test
    fun `typing is signalled, a sent text is queued and clears the composer, and the peer's typing shows`() = runTest(main) {
        val vm = open()
        // Typing sends one `chat:typing` event with typing true through `emit`.
        vm.onInputChange(TextFieldValue("Привет"))
        val (event, data) = gw.emitted.single()
        assertEquals("chat:typing", event)
        assertEquals(true, (data.jsonObject["typing"] as JsonPrimitive).booleanOrNull)
        vm.send()
        assertTrue("text Привет reply=null" in gw.calls)
        assertEquals("", vm.input.text)
        // Sending also clears the typing signal with typing false.
        assertEquals(false, (gw.emitted.last().second.jsonObject["typing"] as JsonPrimitive).booleanOrNull)
        // The sent sound is played through the gateway, where it is logged as "sound Sent".
        assertTrue("sound Sent" in gw.calls)

        // A typing event from the peer in this chat shows the typing line.
        gw.socket.emit(SocketEvent("chat:typing", buildJsonObject { put("chatId", "c1"); put("userId", "u1"); put("name", "Анна") }))
        assertEquals("печатает…", vm.state.value.typing)
        // One millisecond past the clear delay, with no new typing event, the line is gone.
        advanceTimeBy(ChatSocketEvents.TYPING_CLEAR_MS + 1)
        assertNull(vm.state.value.typing)
    }

    @Test
    fun `an @ query offers the chat's members and picking one writes the login`() = runTest(main) {
        gw.members = ChatMembers(null, listOf(ChatMember("me", "Ира", login = "me"), ChatMember("u1", "Анна", login = "anna")))
        val vm = open()
        // The cursor at 10 is the end of "Привет @an", so the mention query is "an".
        vm.onInputChange(TextFieldValue("Привет @an", TextRange(10)))
        // Only u1 is offered: its login anna matches the query "an".
        assertEquals(listOf("u1"), vm.mentionResults().map { it.id })
        vm.pickMention(vm.mentionResults().single())
        // The login replaces the typed "@an" and is followed by a space.
        assertEquals("Привет @anna ", vm.input.text)
    }

    @Test
    fun `reply, edit, react, delete and forward go to the gateway with the right message`() = runTest(main) {
        val theirs = msg("m1", "u1", "вопрос", "2024-05-10T10:00:00Z")
        val mine = msg("m2", "me", "ответ", "2024-05-10T10:05:00Z")
        gw.store.value = listOf(theirs, mine)
        // c1 is the chat being viewed; c2 should be the only forward target.
        gw.chatList.value = listOf(ChatSummary(id = "c1", type = "direct", peerId = "u1"), ChatSummary(id = "c2", type = "group", title = "Семья"))
        val vm = open()

        // The reply target is used by the next send and then cleared.
        vm.startReply(theirs)
        vm.onInputChange(TextFieldValue("да"))
        vm.send()
        assertTrue("text да reply=m1" in gw.calls)
        assertNull(vm.state.value.replyTo)

        // Starting an edit loads the message's text into the composer, and the next send goes as
        // an edit, not as a new text.
        vm.startEdit(mine)
        assertEquals("ответ", vm.input.text)
        vm.onInputChange(TextFieldValue("ответ!"))
        vm.send()
        assertTrue("edit m2 ответ!" in gw.calls)
        assertNull(vm.state.value.editing)

        vm.react(theirs, "👍")
        vm.deleteMessage(mine)
        // The local_1 message reaches the gateway as a drop, while the server message m2 goes as a
        // delete, as the calls show.
        vm.deleteMessage(msg("local_1", "me", "черновик", "2024-05-10T10:06:00Z"))
        assertTrue("react m1 👍" in gw.calls && "delete m2" in gw.calls && "drop local_1" in gw.calls)

        assertEquals(listOf("c2"), vm.forwardTargets().map { it.id })
        vm.forwardOne(vm.forwardTargets().single(), theirs)
        assertTrue("forward m1 to c2" in gw.calls)
    }

    @Test
    fun `a message's text is suggested to the announcements, an empty one is not`() = runTest(main) {
        val vm = open()
        // The text is sent trimmed; a message with only spaces, below, sends nothing.
        vm.suggestAnnouncement(msg("m1", "u1", "  Сбор в субботу  ", "2024-05-10T10:00:00Z"))
        vm.suggestAnnouncement(msg("m2", "u1", " ", "2024-05-10T10:01:00Z"))
        assertEquals(listOf("announce Сбор в субботу"), gw.calls.filter { it.startsWith("announce") })
    }

    @Test
    fun `prepared media are queued in order with the reply on the first alone, and failed sends are retried`() = runTest(main) {
        val theirs = msg("m1", "u1", "пришли фото", "2024-05-10T10:00:00Z")
        gw.store.value = listOf(theirs)
        val vm = open()
        val photo = Attachment(kind = "image", url = "file:///tmp/a.webp")
        vm.startReply(theirs)
        // Two batches: two photos with a caption, then one photo. Only the first batch carries the
        // reply to m1.
        vm.sendMedia(listOf(OutgoingMedia(listOf(photo, photo), "два"), OutgoingMedia(listOf(photo))))
        // The gateway logs batches in order with their attachment count and reply id.
        assertEquals(listOf("media 2 reply=m1", "media 1 reply=null"), gw.calls.filter { it.startsWith("media") })
        assertNull(vm.state.value.replyTo)
        // Retrying is passed on for the open chat.
        vm.retryPending()
        assertTrue("retry c1" in gw.calls)
    }

    @Test
    fun `a whole day can be selected and deleted, foreign messages are left and failures are told`() = runTest(main) {
        gw.store.value = listOf(
            msg("a", "me", "1", "2024-05-10T09:00:00Z"),
            msg("b", "u1", "2", "2024-05-10T09:01:00Z"),
            msg("c", "me", "3", "2024-05-10T09:02:00Z"),
        )
        // The gateway throws for c, so one of the two deletions fails.
        gw.failDelete = setOf("c")
        val vm = open()
        val snacks = mutableListOf<ChatEvent>()
        // Events are collected from before the delete, so the failure snack is caught. The
        // collector lives in `backgroundScope` and ends with the test.
        backgroundScope.launch { vm.events.collect { snacks += it } }
        // All three messages fall on 10 May in UTC, so the whole-day selection takes all 3.
        vm.selectWholeDay(ChatFeed.dayKey(Instant.parse("2024-05-10T09:00:00Z"), gw.zone()))
        assertEquals(3, vm.state.value.selectedCount)
        val plan = vm.deletePlan()
        // Only my messages, a and c, can be deleted; b from the peer is counted as foreign.
        assertEquals(listOf("a", "c"), plan.deletable.map { it.id })
        assertEquals(1, plan.foreign)
        vm.confirmDelete(plan)
        assertTrue("delete a" in gw.calls)
        // The selection is cleared after confirming, even though c failed.
        assertEquals(0, vm.state.value.selectedCount)
        // The snack gives the count of failures: 1, for c.
        assertEquals(ChatEvent.Snack("Не удалось удалить: 1"), snacks.last())
    }

    @Test
    fun `pins come from the server, a pin for a duration is sent, and the bar cycles through them`() = runTest(main) {
        val m = msg("m1", "u1", "важное", "2024-05-10T10:00:00Z")
        gw.store.value = listOf(m)
        fun pin(id: String, at: String) = buildJsonObject {
            put("id", id); put("chatId", "c1"); put("senderId", "u1"); put("createdAt", "2024-05-10T10:00:00Z"); put("pinnedAt", at)
        }
        // m1 was pinned at 11:00 and m0 at 11:30. m0 is not in the store.
        gw.serverPins = JsonArray(listOf(pin("m1", "2024-05-10T11:00:00Z"), pin("m0", "2024-05-10T11:30:00Z")))
        val vm = open()
        // The most recently pinned comes first: m0 and then m1.
        assertEquals(listOf("m0", "m1"), vm.state.value.pins.map { it.id })
        // The pin duration is passed to the gateway in hours: 24.
        vm.pinMessage(m, 24)
        assertTrue("pin m1 24" in gw.calls)
        vm.onPinnedBarTap()
        // The tap moves the bar to the second pin.
        assertEquals(1, vm.state.value.pinIndex)
        // m0 is the only pin missing from the stored feed, so the model asks for older history to
        // find it.
        assertTrue("older c1" in gw.calls, "a pin outside the feed is looked for")
    }

    @Test
    fun `message info comes from the server, or from the read marks in a direct chat`() = runTest(main) {
        val mine = msg("m2", "me", "ответ", "2024-05-10T11:00:00Z")
        gw.store.value = listOf(mine)
        val vm = open()
        vm.openMessageInfo(mine)
        // With no server info, the direct chat builds a fallback from the message time, the read
        // state (readAt 11:59), true for direct and the peer's name.
        assertEquals(MessageInfo.fallback(mine.createdAt, gw.readState("c1"), true, "Анна", null), vm.messageInfo.value?.info)
        // Once the server answers, its info replaces the fallback.
        gw.info = MessageInfo(direct = false, members = emptyList())
        vm.openMessageInfo(mine)
        assertEquals(gw.info, vm.messageInfo.value?.info)
        vm.closeMessageInfo()
        assertNull(vm.messageInfo.value)
    }

    @Test
    fun `the peer's presence and an ongoing call show in the header, and a call starts from the chat`() = runTest(main) {
        // The first presence answer comes from the gateway call made when the chat opens.
        gw.presenceAnswer = buildJsonObject { put("online", true) }
        val vm = open()
        assertEquals("в сети", vm.state.value.presence)
        gw.socket.emit(SocketEvent("presence:update", buildJsonObject { put("userId", "u1"); put("online", false); put("lastSeenAt", "2024-05-10T11:05:00Z") }))
        // The last-seen time of 11:05 UTC is on the same day as `now` (12:00 UTC), so it reads as
        // today.
        assertEquals("был(а) сегодня в 11:05", vm.state.value.presence)

        // An ongoing video call in this chat shows the banner with its video flag.
        gw.socket.emit(SocketEvent("call:ongoing", buildJsonObject { put("chatId", "c1"); put("video", true) }))
        assertTrue(vm.state.value.callBanner && vm.state.value.callBannerVideo)
        // The cancellation is matched by roomId, here the chat id c1.
        gw.socket.emit(SocketEvent("call:cancelled", buildJsonObject { put("roomId", "c1") }))
        assertFalse(vm.state.value.callBanner)

        vm.startCall(video = true)
        assertTrue("call c1 video=true direct=true" in gw.calls)
    }

    @Test
    fun `people are added to a group without me and its members, and a blocked peer is unblocked`() = runTest(main) {
        // The group members are me and u2; the search returns me, u2 and u3.
        gw.members = ChatMembers("owner", listOf(ChatMember("me", "Ира"), ChatMember("u2", "Оля")))
        gw.people = listOf("me", "u2", "u3").map { id -> buildJsonObject { put("id", id); put("firstName", id); put("login", id) } }
        val vm = open(ChatRoute("g1", "Семья", type = "group"))
        vm.openAddPeople()
        // Me and the existing member u2 are filtered out, which leaves u3.
        assertEquals(listOf("u3"), vm.addPeople.value!!.results.map { it.id })
        vm.togglePerson(vm.addPeople.value!!.results.single())
        vm.confirmAddPeople()
        assertTrue("add [u3]" in gw.calls)
        // The add-people sheet closes after confirming.
        assertNull(vm.addPeople.value)

        // The peer's blocked flag comes from the chat list summary for c1, which is read when the
        // second model opens.
        gw.chatList.value = listOf(ChatSummary(id = "c1", type = "direct", peerId = "u1", peerBlocked = true))
        val dm = open()
        assertTrue(dm.state.value.peerBlocked)
        dm.unblockPeer()
        assertTrue("blocked u1 false" in gw.calls)
    }

    @Test
    fun `a notification's message is loaded into the feed and lit up`() = runTest(main) {
        gw.store.value = listOf(msg("new", "u1", "сейчас", "2024-05-10T11:00:00Z"))
        val vm = open()
        val events = mutableListOf<ChatEvent>()
        backgroundScope.launch { vm.events.collect { events += it } }
        gw.store.value = gw.store.value + msg("target", "u1", "та самая", "2024-05-01T11:00:00Z")
        // The target is older than the feed's newest message but already stored. With `isCurrent`
        // true it is scrolled to and lit.
        vm.openNotificationTarget("target", System.nanoTime(), isCurrent = true)
        assertEquals(ChatEvent.ScrollToMessage("target"), events.last())
        assertEquals("target", vm.state.value.highlightId)
        assertTrue(vm.state.value.highlightOn)
        // Just over 2 s of virtual time turns the highlight off.
        advanceTimeBy(2_001)
        assertFalse(vm.state.value.highlightOn)
        // With `isCurrent` false the request is stale, so no second scroll event is sent.
        vm.openNotificationTarget("target", System.nanoTime(), isCurrent = false)
        assertEquals(1, events.count { it is ChatEvent.ScrollToMessage }, "a stale notification does nothing")
    }

    @Test
    fun `a tapped quote scrolls to the message it answers, and a deleted one is told`() = runTest(main) {
        // The answer quotes q, which is in the store.
        val answer = msg("a", "u1", "хорошо", "2024-05-10T11:00:00Z").copy(replyToId = "q")
        gw.store.value = listOf(answer, msg("q", "me", "как дела?", "2024-05-10T10:00:00Z"))
        val vm = open()
        val events = mutableListOf<ChatEvent>()
        backgroundScope.launch { vm.events.collect { events += it } }
        vm.jumpToReply(answer)
        assertEquals(ChatEvent.ScrollToMessage("q"), events.last())
        assertEquals("q", vm.state.value.highlightId)
        // A quote marked deleted gives a snack instead of a scroll.
        vm.jumpToReply(answer.copy(replyToDeleted = true))
        assertEquals(ChatEvent.Snack("Сообщение удалено"), events.last())
    }

    @Test
    fun `leaving the group from elsewhere closes the chat`() = runTest(main) {
        val vm = open(ChatRoute("g1", "Семья", type = "group"))
        val events = mutableListOf<ChatEvent>()
        backgroundScope.launch { vm.events.collect { events += it } }
        gw.socket.emit(SocketEvent("chat:left", buildJsonObject { put("chatId", "g1") }, originEpoch = gw.mentionEpoch()))
        // A leave for another group, g2, must not close this chat; only the g1 event arrives.
        gw.socket.emit(SocketEvent("chat:left", buildJsonObject { put("chatId", "g2") }, originEpoch = gw.mentionEpoch()))
        assertEquals(listOf<ChatEvent>(ChatEvent.LeftGroup("g1")), events)
        // The title stays as given by the route after the LeftGroup event.
        assertEquals("Семья", vm.state.first().info.title)
    }
}
