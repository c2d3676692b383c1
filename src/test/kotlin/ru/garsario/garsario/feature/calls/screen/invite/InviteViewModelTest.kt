/*
 * Checks InviteViewModel against a MultiCallEngine that is already in a group call, fed by a fake
 * InvitePeopleSource. The source's recent calls and full directory become two sections. The user's
 * own id is absent from both, and u2, who is a recent contact and already in the call, appears
 * only under recent. Picking someone must send a call:invite frame naming them, add them to the
 * engine's invited list, and emit a Close event marked as invited.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.MultiCallEngine
import ru.garsario.garsario.core.calls.engine.RecordingSignaling
import ru.garsario.garsario.core.calls.engine.silentEngine

/** Job: inviting people into a running call from the invite sheet. */
@OptIn(ExperimentalCoroutinesApi::class)
class InviteViewModelTest {
    private val signaling = RecordingSignaling()

    /**
     * Each test gets a default StandardTestDispatcher for Main. The test below swaps in one built
     * on runTest's scheduler, so main-dispatched work moves with advanceTimeBy.
     */
    @BeforeTest fun main() = Dispatchers.setMain(StandardTestDispatcher())

    @AfterTest fun reset() = Dispatchers.resetMain()

    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    /**
     * The directory includes the current user's own id alongside two other people.
     */
    private val people = object : InvitePeopleSource {
        override fun myId() = "me"
        override suspend fun recentCalls(): List<JsonObject> = listOf(obj("""{"peerId":"u2","chatTitle":"Оля"}"""))
        override suspend fun everyone(): List<JsonObject> = listOf(
            obj("""{"id":"me","firstName":"Я"}"""), obj("""{"id":"u2","firstName":"Оля","login":"olya"}"""), obj("""{"id":"u3","firstName":"Дима"}"""),
        )
    }

    /**
     * Joins r1 as a group initiator and lets the engine send its join. It then answers with
     * call:joined, carrying callId c1 and one peer u2, which leaves a running call ready for
     * invites.
     */
    private fun TestScope.runningCall(): MultiCallEngine {
        val dispatcher = StandardTestDispatcher(testScheduler)
        val calls = MultiCallEngine({ silentEngine(signaling, backgroundScope, dispatcher, CallClock { testScheduler.currentTime }) }, signaling, backgroundScope, dispatcher)
        calls.join("r1", video = false, title = "Семья", initiator = true, direct = false)
        testScheduler.advanceTimeBy(1_000)
        signaling.deliver("call:joined", buildJsonObject {
            put("room", "r1"); put("callId", "c1")
            putJsonArray("peers") { add(buildJsonObject { put("userId", "u2") }) }
        })
        testScheduler.advanceTimeBy(100)
        return calls
    }

    @Test
    fun `picking a person invites them into the call and closes the sheet as invited`() = runTest {
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        val calls = runningCall()
        val vm = InviteViewModel(calls, people)
        // Gives the view model time to load both sources before its sections are read.
        testScheduler.advanceTimeBy(100)
        val sections = vm.ui.value.sections
        assertEquals(listOf("u2"), sections.recent.map { it.id })
        assertEquals(listOf("u3"), sections.rest.map { it.id })

        vm.invite(sections.rest.single())
        testScheduler.advanceTimeBy(100)
        val invite = signaling.sent.last { it.first == "call:invite" }.second
        // userIds is a JSON array that holds only the picked id.
        assertEquals("[\"u3\"]", invite["userIds"].toString())
        assertEquals(listOf("u3"), calls.state.value.invited.map { it.id })
        assertEquals(InviteViewModel.Event.Close(invited = true), vm.events.first())
    }
}
