/*
 * Drives UserCardViewModel against ChatsServer: loading another user's profile, getting a direct
 * chat id, and starting a call in that chat through MultiCallEngine, whose frames
 * RecordingSignaling records. It also covers a report on a user through ReportViewModel and the
 * drag state of ContactExpansion. Each test registers routes on s before the view model acts, then
 * waits on state flows with a ten-second timeout. View models go into a ViewModelStore, so
 * clearing it in close() cancels their scopes. The main dispatcher is swapped for UnconfinedMain
 * before each test and reset afterwards.
 */
package ru.garsario.garsario.feature.profile

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.profile.ui.ContactExpansion
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel.CardState
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.ui.ReportStep
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** Another user's card: the profile, a direct chat, a call into it, a report on the person, and the card's expansion. */
@OptIn(ExperimentalCoroutinesApi::class)
class UserCardTest {
    /**
     * ChatsServer supplies the Retrofit instance, auth, disk, chats repository, socket and scope
     * that every collaborator below shares.
     */
    private val s = ChatsServer()
    private val store = ViewModelStore()
    private val signaling = RecordingSignaling()
    /**
     * Each time the multi engine asks for an engine, the factory builds a silent one over the same
     * signaling, so every outgoing frame ends up in signaling.sent.
     */
    private val calls = MultiCallEngine(
        { silentEngine(signaling, s.scope, Dispatchers.Default, CallClock { System.currentTimeMillis() }) }, signaling, s.scope, Dispatchers.Default,
    )
    private val users = UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk)

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        // Clearing the store cancels the view models' scopes before the server closes, and the
        // main dispatcher is reset last.
        store.clear(); s.close(); Dispatchers.resetMain()
    }

    /**
     * The store is keyed by toString, so each new view model gets its own slot and is cleared
     * together with the rest.
     */
    private fun card() = UserCardViewModel(users, s.chats, calls, s.auth).also { store.put(it.toString(), it) }

    /**
     * Blocks until the flow emits a value that matches until and returns that value; after ten
     * seconds it fails with a timeout.
     */
    private fun <T> await(flow: Flow<T>, until: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(until) } }

    @Test
    fun `the card shows the person, opens a direct chat with them and calls into it`() = runBlocking {
        s.signIn()
        s.route("GET /users/u2") { reply(200, """{"id":"u2","firstName":"Олег","lastName":"Петров","bio":"Пишу"}""") }
        s.route("POST /chats/direct") { reply(200, """{"id":"d1","type":"direct"}""") }
        val vm = card()
        vm.load("u2")
        // The cast cannot fail because the predicate only lets a Ready state through.
        val person = (await(vm.state) { it is CardState.Ready } as CardState.Ready).card
        assertEquals("Олег Петров", person.fullName)

        // The chat id comes from the POST reply, and the request body carries only the other
        // user's id.
        val chatId = vm.directChatId("u2").getOrThrow()
        assertEquals("d1", chatId)
        assertEquals("""{"userId":"u2"}""", s.next("/chats/direct").body?.utf8())

        vm.startCall(chatId, person.callTitle)
        // The join frame is sent asynchronously on Dispatchers.Default, so the loop polls every 20
        // ms until it appears.
        withTimeout(10_000) { while (signaling.sent.none { it.first == "call:join" }) delay(20) }
        // The call joins a room named after the direct chat id.
        assertEquals("d1", signaling.sent.first { it.first == "call:join" }.second["room"]!!.jsonPrimitive.content)
        // Hanging up ends the call so that nothing is still running when close() tears the server
        // down.
        calls.hangUp()
    }

    @Test
    fun `a failed load shows the error unless a saved card is there, and a chat without id fails`() = runBlocking {
        s.signIn()
        var up = false
        // up switches the route: while it is false the server answers 500, and the message in that
        // body becomes the Failed text.
        s.route("GET /users/u3") { if (up) reply(200, """{"id":"u3","firstName":"Ира"}""") else reply(500, """{"message":"Нет связи"}""") }
        // This reply has no id, which the last assertion relies on.
        s.route("POST /chats/direct") { reply(200, """{"type":"direct"}""") }
        val vm = card()
        vm.load("u3")
        assertEquals("Нет связи", (await(vm.state) { it is CardState.Failed } as CardState.Failed).message)
        up = true
        vm.load("u3")
        await(vm.state) { it is CardState.Ready }
        // The server fails again, so a fresh view model can only show a card through what the
        // earlier successful load saved.
        up = false
        val again = card()
        again.load("u3")
        // the refresh has failed once the card's load is over
        withTimeout(10_000) { while (again.viewModelScope.coroutineContext.job.children.any { it.isActive }) delay(10) }
        // Ready rather than Failed shows that the failed refresh did not replace the saved card.
        assertEquals("Ира", (again.state.value as CardState.Ready).card.fullName)
        // The direct-chat reply carries no id, so the result is a failure instead of an empty id.
        assertTrue(vm.directChatId("u3").isFailure)
    }

    @Test
    fun `reporting a person hides nothing and offers to block them`() = runBlocking {
        s.signIn()
        s.route("POST /reports") { reply(200, "{}") }
        s.route("GET /users/me/blocks") { reply(200, "[]") }
        // An in-memory ReportedContent that starts empty and discards saves, so its keys reflect
        // only this test.
        val reported = ReportedContent(load = { emptySet() }, save = {})
        val safety = SafetyRepository(s.retrofit.create(SafetyApi::class.java), s.retrofit.create(AuthApi::class.java), s.auth, reported, s.socket, s.scope)
        val vm = ReportViewModel(safety, reported, s.auth).also { store.put("report", it) }
        vm.start(ReportTarget(ReportTargetType.User, "u2", "u2", "Олег Петров"))
        vm.submit(ReportReason.Spam, "")
        assertTrue((await(vm.step) { it is ReportStep.Done } as ReportStep.Done).offerBlock)
        // Unlike a report on a comment or a status, a report on a person adds no hidden key.
        assertTrue(reported.keys.value.isEmpty())
        // The target type goes into the request body in lowercase.
        assertTrue(""""targetType":"user"""" in s.next("/reports").body!!.utf8())
    }

    @Test
    fun `the contact card expands past half way, collapses on back, and ignores a broken drag`() {
        val card = ContactExpansion()
        // A drag of 0.3 is short of half way, so settling snaps back to fully closed.
        card.drag(0.3f)
        card.settle()
        assertEquals(0f, card.fraction)
        // A drag of 0.5 settles fully open and clears the dragging flag.
        card.drag(0.5f)
        assertTrue(card.dragging)
        card.settle()
        assertEquals(1f, card.fraction)
        assertFalse(card.dragging)
        // A NaN drag is ignored, and the fraction stays at 1.
        card.drag(Float.NaN)
        assertEquals(1f, card.fraction)
        // The first collapse reports true because the card was open; the second reports false
        // because there was nothing left to collapse.
        assertTrue(card.collapse())
        assertFalse(card.collapse())
    }
}
