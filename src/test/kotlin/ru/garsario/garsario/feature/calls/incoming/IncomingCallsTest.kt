/*
 * Drives IncomingCalls with a chat server on loopback that pushes socket events, a call engine
 * whose signaling records what it sends, and desktop notifications whose notices the test
 * collects. Coroutine work runs on a StandardTestDispatcher, so ring timeouts advance only when
 * the test moves the scheduler, while socket traffic arrives on real threads. The until helper
 * bridges the two by running queued work and polling. start must run first in each test: it signs
 * in, starts listening and subscribes to notices before the socket connects, so no early event is
 * missed. Assertions then read the ringing list, the current call, the signaling output and the
 * posted notices.
 */
package ru.garsario.garsario.feature.calls.incoming

import dagger.Lazy
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.calls.sound.CallSounds
import ru.garsario.garsario.core.platform.DesktopPrefs
import ru.garsario.garsario.core.push.DesktopNotice
import ru.garsario.garsario.core.push.DesktopNotifications
import ru.garsario.garsario.core.push.NotificationOwnership
import ru.garsario.garsario.core.sound.ChatSounds
import ru.garsario.garsario.feature.calls.log.CallsLogApi
import ru.garsario.garsario.feature.calls.log.CallsLogRepository
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases
import ru.garsario.garsario.feature.users.data.UsersApi

/**
 * Job: the incoming-call window's source. Calls arrive on the socket from a server on loopback,
 * ring, are answered (into the program's call engine) or declined, time out into a missed call
 * with a notification, or are taken back by the server. Timers run on a virtual clock.
 */
class IncomingCallsTest {
    private val s = ChatsServer()
    /**
     * Virtual time: nothing scheduled runs until runCurrent or advanceTimeBy.
     */
    private val scheduler = TestCoroutineScheduler()
    private val dispatcher = StandardTestDispatcher(scheduler)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val signaling = RecordingSignaling()
    /**
     * Every engine the multi-call engine creates shares the recording signaling and reads time
     * from the scheduler, so call timers follow virtual time.
     */
    private val calls = MultiCallEngine({ silentEngine(signaling, scope, dispatcher, CallClock { scheduler.currentTime }) }, signaling, scope, dispatcher)
    private val names = ContactNames(
        PhoneBook(), s.retrofit.create(UsersApi::class.java), s.disk,
        PhoneContactAliases({ null }, { error("off") }, { null }, { _, _ -> }, { false }),
    )
    private val notifications = DesktopNotifications(s.socket, s.auth, s.chats, DesktopPrefs(), ChatSounds(), NotificationOwnership(), names, s.messages, scope)
    /**
     * Notices collected since start, in the order they were posted.
     */
    private val posted = mutableListOf<DesktopNotice>()
    /**
     * The log writes into a fresh temporary directory.
     */
    private val log = CallLog({ listOf(Files.createTempDirectory("calls-log").toFile()) }, scope, dispatcher, { java.time.LocalTime.now() }, {})
    /**
     * Lazy wraps the engine and auth as the constructor expects; here both are already built.
     */
    private val incoming = IncomingCalls(
        Lazy { calls }, Lazy { s.auth }, s.socket, s.chats, names, CallSounds(), notifications,
        CallsLogRepository(s.retrofit.create(CallsLogApi::class.java), scope), log, scope,
    )

    @AfterTest fun close() {
        scope.cancel()
        s.close()
    }

    /** Runs the virtual-clock work until [done] holds; socket events and the Swing thread arrive in real time. */
    private fun until(done: () -> Boolean) {
        // A real-time deadline of ten seconds of wall clock, independent of virtual time.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs only the tasks due at the current virtual time and never advances it, so
            // timeouts fire only where a test moves the clock.
            scheduler.runCurrent()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives the socket and Swing threads a moment before the next check.
            Thread.sleep(10)
        }
    }

    private fun start() = runBlocking {
        s.signIn()
        incoming.start()
        // Subscribed before runCurrent, so the collector is active when the socket connects.
        scope.launch { notifications.notices.collect { posted += it } }
        scheduler.runCurrent()
        // Connecting last means the first pushed call finds everything listening.
        s.connectSocket()
    }

    private fun ring(room: String, call: String, by: String = "u2", waiting: Boolean = false) {
        // Builds a call:ongoing event; waiting marks a call that arrives while another is in
        // progress.
        s.push("call:ongoing", """{"chatId":"$room","callId":"$call","by":"$by","name":"Оля","video":false,"waiting":$waiting}""")
    }

    /**
     * Payloads of every message of that name sent through signaling, oldest first.
     */
    private fun sent(name: String) = signaling.sent.filter { it.first == name }.map { it.second }

    @Test
    fun `a call from the socket rings and, answered with video, joins its room with video`() {
        start()
        ring("r1", "c1")
        until { incoming.current.value != null }
        val call = incoming.current.value!!
        assertEquals("Оля", call.callerName)
        assertEquals("u2", call.callerId)

        // Accepting clears the window at once and hands the call to the engine, which sends the
        // join.
        assertTrue(incoming.accept(call, withVideo = true))
        assertNull(incoming.current.value)
        until { sent("call:join").isNotEmpty() }
        val join = sent("call:join").single()
        assertEquals(JsonPrimitive("r1"), join["room"])
        assertEquals(JsonPrimitive(true), join["video"])
        // The same call cannot be accepted twice.
        assertFalse(incoming.accept(call))
    }

    @Test
    fun `a declined call tells the server by hand, an unanswered one becomes missed with a notification`() {
        // Answers the missed-calls count that is fetched after a missed call.
        s.route("GET /calls/missed") { reply(200, """{"missedUnseen":1}""") }
        start()
        ring("r1", "c1")
        until { incoming.current.value != null }
        assertTrue(incoming.decline(incoming.current.value!!))
        until { sent("call:decline").isNotEmpty() }
        assertEquals(JsonPrimitive("declined"), sent("call:decline").single()["reason"])

        ring("r2", "c2")
        until { incoming.current.value?.roomId == "r2" }
        // At 44 seconds in the call still rings, and 1.001 seconds more ends it, so the ring lasts
        // more than 44 and at most 45.001 seconds of virtual time.
        scheduler.advanceTimeBy(44_000)
        scheduler.runCurrent()
        assertEquals("r2", incoming.current.value?.roomId)
        scheduler.advanceTimeBy(1_001)
        until { sent("call:decline").size == 2 }
        assertNull(incoming.current.value)
        val missed = sent("call:decline").last()
        assertEquals(JsonPrimitive("r2"), missed["room"])
        // A missed call sends the decline without a reason, unlike a decline by hand.
        assertNull(missed["reason"])
        assertEquals(listOf("Пропущенный звонок" to "Оля"), posted.map { it.title to it.text })
        // A further 3.001 seconds of virtual time lead to the missed count being fetched.
        scheduler.advanceTimeBy(3_001)
        until { s.requests.any { it.url.encodedPath == "/api/calls/missed" } }
    }

    @Test
    fun `the server taking calls back closes the window and leaves no missed call, repeats and own calls do not ring`() {
        start()
        ring("r1", "c1")
        // The call by me is the user's own and never rings; the second r1/c1 is a repeat and is
        // ignored.
        ring("r9", "c9", by = "me")
        ring("r1", "c1")
        ring("r5", "c5")
        until { incoming.current.value?.key == "c5" }
        // The newest call is current, while ringing keeps arrival order.
        assertEquals(listOf("c1", "c5"), incoming.ringing.value.map { it.key })
        s.push("call:cancelled", """{"chatId":"r1","callId":"c1"}""")
        until { incoming.ringing.value.size == 1 }
        assertEquals("c5", incoming.current.value?.key)
        // A cancel carrying only the room takes back the call in that room.
        s.push("call:cancelled", """{"chatId":"r5"}""")
        until { incoming.current.value == null }
        // A minute later, the taken-back calls have produced no missed notice and no decline.
        scheduler.advanceTimeBy(60_000)
        scheduler.runCurrent()
        assertEquals(emptyList(), posted)
        assertTrue(sent("call:decline").isEmpty())
        // c1, once taken back, does not ring again, but c6 does.
        ring("r1", "c1")
        ring("r6", "c6")
        until { incoming.current.value != null }
        assertEquals(listOf("c6"), incoming.ringing.value.map { it.key })
    }

    @Test
    fun `a call that rings during a talk waits in the engine until the server takes it back`() {
        start()
        // Starts a direct voice call r1 and confirms it with call:joined, so the engine becomes
        // active.
        calls.acceptIncoming("r1", "Аня", video = false, direct = true)
        until { sent("call:join").isNotEmpty() }
        signaling.deliver("call:joined", JsonObject(mapOf("room" to JsonPrimitive("r1"), "callId" to JsonPrimitive("c1"))))
        until { calls.isActive }
        // Rings with waiting set while the talk is active, so the call goes to the engine's
        // waiting slot instead of the window.
        ring("r2", "c2", waiting = true)
        until { calls.state.value.waitingCall != null }
        // As AppStartup hands each cancelled session to the engine (CancelledSessionCollector).
        scope.launch { incoming.cancelledSessions.collect { (room, call) -> calls.cancelWaitingSession(room, call) } }
        assertEquals("r2", calls.state.value.waitingCall?.roomId)
        assertNull(incoming.current.value)
        s.push("call:cancelled", """{"chatId":"r2","callId":"c2"}""")
        // Real time for the socket event to arrive before the queued work runs.
        Thread.sleep(300)
        scheduler.runCurrent()
        until { calls.state.value.waitingCall == null }
    }
}
