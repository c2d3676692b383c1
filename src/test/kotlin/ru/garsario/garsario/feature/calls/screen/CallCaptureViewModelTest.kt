/*
 * Runs CallCaptureViewModel against ChatsServer's routed fake backend and a MultiCallEngine built
 * from silent engines over RecordingSignaling. Joins are seen as sent frames and are answered by
 * delivering call:joined by hand. A snapshot comes from the frame lambda, which writes a tiny temp
 * PNG and counts how often it was asked. In a room that is a listed chat, the shot is uploaded and
 * queued as a message there, and Save writes it under Pictures in user.home. With no call nothing
 * is captured. In an unlisted room the shot waits as a draft until chats are picked or the call
 * ends.
 */
package ru.garsario.garsario.feature.calls.screen

import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** Job: a screenshot of the running call, saved to Pictures or sent to a chat through the server on loopback. */
@OptIn(ExperimentalCoroutinesApi::class)
class CallCaptureViewModelTest {
    private val s = ChatsServer()
    private val signaling = RecordingSignaling()
    /**
     * Engine work runs on one named daemon thread, so it never keeps the JVM alive. The engine
     * factory and the multi-call engine share this dispatcher.
     */
    private val engineThread = Executors.newSingleThreadExecutor { Thread(it, "capture-calls").apply { isDaemon = true } }.asCoroutineDispatcher()
    private val calls = MultiCallEngine({ silentEngine(signaling, s.scope, engineThread, CallClock { System.currentTimeMillis() }) }, signaling, s.scope, engineThread)
    private var captured = 0

    /**
     * Main becomes another single daemon thread, so view-model work runs concurrently with the
     * test. The test therefore waits by polling with delay rather than by advancing a scheduler.
     */
    @BeforeTest fun main() = Dispatchers.setMain(Executors.newSingleThreadExecutor { Thread(it, "capture-main").apply { isDaemon = true } }.asCoroutineDispatcher())

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    /**
     * Each call bumps captured, which lets the no-call case prove that the frame source was never
     * asked.
     */
    private val frame: suspend () -> File = {
        captured++
        File.createTempFile("frame", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    }

    private suspend fun signedInWithChats(): CallCaptureViewModel {
        s.route("GET /chats") {
            // Two chats are listed: the direct chat c1 and a system group s1. Rooms are matched
            // against these ids.
            reply(200, """[{"id":"c1","type":"direct","title":"Оля","peerId":"u2"},{"id":"s1","type":"group","title":"Админы","systemKey":"admins"}]""")
        }
        s.route("POST /chats/upload") { reply(200, """{"url":"/uploads/shot.png","mime":"image/png"}""") }
        // The reply echoes the clientId found in the request body, so the outbox can match the
        // server's answer to the message it queued.
        s.route("POST /chats/c1/messages") { r ->
            val clientId = Regex("\"clientId\":\"([^\"]+)\"").find(r.body!!.utf8())!!.groupValues[1]
            reply(200, """{"id":"m-$clientId","chatId":"c1","senderId":"me","clientId":"$clientId","createdAt":"2026-01-02T11:00:00.000Z"}""")
        }
        s.signIn()
        assertTrue(s.chats.refresh())
        // refresh returning true is not enough. The wait continues until both chats reach the
        // repository's current list, because the view model picks its targets from it.
        withTimeout(10_000) { s.chats.current.first { it.size == 2 } }
        return CallCaptureViewModel(s.auth, calls, s.db.chats(), s.chats, s.outbox())
    }

    private suspend fun talkIn(room: String) {
        calls.acceptIncoming(room, "Оля", video = false, direct = true)
        // call:joined is only delivered after the engine has sent a call:join frame for this room.
        // The call counts as ready once state reports it active with the callId k- plus the room.
        withTimeout(10_000) { while (signaling.sent.none { it.first == "call:join" && "\"$room\"" in it.second.toString() }) delay(20) }
        signaling.deliver("call:joined", buildJsonObject {
            put("room", room); put("callId", "k-$room")
            putJsonArray("peers") { add(buildJsonObject { put("userId", "u2") }) }
        })
        withTimeout(10_000) { calls.state.first { it.active && it.activeCallId == "k-$room" } }
    }

    /**
     * && binds tighter than ||, so the loop runs while the view model is busy, or while both
     * notice and draft are still null.
     */
    private suspend fun settled(vm: CallCaptureViewModel) = withTimeout(10_000) { while (vm.busy || vm.notice == null && vm.draft == null) delay(20) }

    @Test
    fun `a snapshot of a connected call goes into the call's own chat, or into Pictures`() = runBlocking {
        val vm = signedInWithChats()
        talkIn("c1")
        vm.request(CallCaptureAction.Chat, frame)
        settled(vm)
        assertEquals("Снимок добавлен в очередь текущего чата", vm.notice)
        // The upload names the file with the app's prefix. The message to c1 then carries the url
        // returned by the upload.
        assertTrue("HEON.png" in s.next("/chats/upload").body!!.utf8())
        assertTrue("/uploads/shot.png" in s.next("/chats/c1/messages").body!!.utf8())

        val home = System.getProperty("user.home")
        val pictures = Files.createTempDirectory("home").toFile()
        // Save resolves Pictures from user.home, so the property points at a temp dir for the
        // request and its wait. finally restores it even if the wait times out.
        System.setProperty("user.home", pictures.path)
        try {
            vm.dismissNotice()
            vm.request(CallCaptureAction.Save, frame)
            settled(vm)
        } finally {
            System.setProperty("user.home", home)
        }
        assertEquals("Снимок сохранён в Изображения → HEON", vm.notice)
        // Exactly one file appears. It has the prefix and a .png ending and holds the frame's
        // three bytes unchanged.
        val saved = File(pictures, "Pictures/HEON").listFiles()!!.single()
        assertTrue(saved.name.startsWith("HEON_") && saved.name.endsWith(".png"))
        assertEquals(listOf<Byte>(1, 2, 3), saved.readBytes().toList())
    }

    @Test
    fun `without a call nothing is taken, outside a listed chat the snapshot waits for recipients and the call ending drops it`() = runBlocking {
        val vm = signedInWithChats()
        vm.request(CallCaptureAction.Chat, frame)
        // With no active call the request is refused at once with a notice, and frame is never
        // invoked.
        assertEquals("Снимок доступен после подключения звонка", vm.notice)
        assertEquals(0, captured)

        // x9 is not a listed chat, so the snapshot cannot target the call's own chat.
        talkIn("x9")
        vm.request(CallCaptureAction.Chat, frame)
        settled(vm)
        val draft = assertNotNull(vm.draft)
        val (c1, s1) = s.chats.current.value.sortedBy { it.id }
        // Picking only the system chat s1 leaves the view model idle. Picking c1 as well sends the
        // shot, and only the c1 message route is checked.
        vm.pickMany(listOf(s1))
        assertFalse(vm.busy)
        vm.pickMany(listOf(c1, s1))
        withTimeout(10_000) { while (vm.draft != null || vm.busy) delay(20) }
        assertEquals("Снимок добавлен в очередь выбранных чатов", vm.notice)
        assertTrue("/uploads/shot.png" in s.next("/chats/c1/messages").body!!.utf8())
        // Once the shot is sent, its draft temp file is deleted.
        assertFalse(draft.exists())

        vm.request(CallCaptureAction.Chat, frame)
        settled(vm)
        val second = assertNotNull(vm.draft)
        // Hanging up while a draft waits discards the draft and deletes its file.
        calls.hangUp()
        withTimeout(10_000) { while (vm.draft != null) delay(20) }
        assertFalse(second.exists())
        assertNull(vm.draft)
    }
}
