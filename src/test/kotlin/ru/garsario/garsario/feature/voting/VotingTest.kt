/*
 * Runs the polls feature against loopback servers: PollsRepository and the voting, creation,
 * details and archive view models make real HTTP calls, and each test checks the recorded requests
 * along with the states or messages the view models emit. Each test gets a fresh MockWebServer and
 * UnconfinedMain as Main. repo() builds on the shared scope, which stop cancels and joins before
 * the server closes. The voting-screen test runs its own ChatsServer instead, and the last test
 * checks pure helpers with no server.
 */
package ru.garsario.garsario.feature.voting

import java.net.InetAddress
import java.time.Instant
import java.time.LocalDateTime
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockWebServer
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.events.common.SectionProposals
import ru.garsario.garsario.feature.reads.data.ReadsModule
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.voting.ui.VotingViewModel
import ru.garsario.garsario.feature.body
import ru.garsario.garsario.feature.line
import ru.garsario.garsario.feature.retrofit
import ru.garsario.garsario.feature.route
import ru.garsario.garsario.feature.taken
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollOption
import ru.garsario.garsario.feature.voting.data.PollsModule
import ru.garsario.garsario.feature.voting.data.PollsRepository
import ru.garsario.garsario.feature.voting.ui.CreatePollViewModel
import ru.garsario.garsario.feature.voting.ui.PollArchiveViewModel
import ru.garsario.garsario.feature.voting.ui.PollDetailsViewModel
import ru.garsario.garsario.feature.voting.ui.deadlineLabel
import ru.garsario.garsario.feature.voting.ui.voteFraction

/** Polls against a loopback server through PollsRepository and the voting view models. */
class VotingTest {
    private val server = MockWebServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @BeforeTest fun start() {
        server.start(InetAddress.getLoopbackAddress(), 0)
        Dispatchers.setMain(UnconfinedMain)
    }

    // The sources stop before Main is reset: a view model still collecting them would touch Main meanwhile.
    @AfterTest fun stop() {
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        server.close()
        Dispatchers.resetMain()
    }

    /**
     * The voting-screen test passes s.socket and s.auth here; this passes a flow with no items and
     * one emitting a single null, so only HTTP calls change the list.
     */
    private fun repo() = PollsRepository(PollsModule.providePollsApi(server.retrofit()), emptyFlow(), flowOf(null), scope)

    /**
     * p1 has two counted options and allows custom answers, while p2 has none. The voting-screen
     * test rewrites p1 by replacing the exact text "total":3, so that text must stay as written.
     */
    private val polls = """[{"id":"p1","question":"Куда едем?","allowCustom":true,"total":3,"approvedAt":"2030-01-01T00:00:00Z",
        "options":[{"id":"o1","text":"Море","count":2},{"id":"o2","text":"Горы","count":1}]},
        {"id":"p2","question":"Когда?","approvedAt":"2030-01-01T00:00:00Z","options":[]}]"""

    @Test
    fun `a vote, a custom answer, archive and delete each reach the server and the list follows`() = runBlocking<Unit> {
        server.route(
            "GET /api/polls" to polls,
            "POST /api/polls/p1/vote" to "{}",
            "POST /api/polls/p1/archive" to "{}",
            "DELETE /api/polls/p2" to "{}",
        )
        val repo = repo()
        repo.refresh(null)
        repo.vote("p1", optionId = "o1")
        repo.vote("p1", customText = "На дачу")
        repo.archive("p1")
        repo.remove("p2")
        // Nothing is fetched after the archive and delete, yet the cached list is empty, so both
        // drop their poll from the cache locally.
        assertEquals(emptyList(), repo.cached(null))
        val sent = server.taken()
        // Each vote refreshes the list that shows the poll.
        assertEquals(
            listOf("GET /api/polls", "POST /api/polls/p1/vote", "GET /api/polls", "POST /api/polls/p1/vote", "GET /api/polls",
                "POST /api/polls/p1/archive", "DELETE /api/polls/p2"),
            sent.map { it.line() },
        )
        // Indexes 1 and 3 are the two votes. Each body carries only the argument given, so the
        // unset field is left out rather than sent as null.
        assertEquals("""{"optionId":"o1"}""", sent[1].body?.utf8())
        assertEquals("""{"customText":"На дачу"}""", sent[3].body?.utf8())
    }

    @Test
    fun `the voting screen marks the section seen, sends a vote once, and a refused one says why and reloads`() = runBlocking<Unit> {
        // The view model also needs auth, disk and chats, which ChatsServer supplies. Its routes
        // omit the /api prefix that the recorded paths below carry.
        ChatsServer().use { s ->
            val voted = java.util.concurrent.atomic.AtomicBoolean(false)
            // Once the accepted vote sets voted, every later list reply has p1 with total 4 and
            // myOptionId o2, as if the server had counted it.
            s.route("GET /polls") { reply(200, if (voted.get()) polls.replace("\"total\":3", "\"total\":4,\"myOptionId\":\"o2\"") else polls) }
            s.route("POST /reads/voting/seen") { reply(200, "{}") }
            s.route("POST /polls/p1/vote") { voted.set(true); reply(200, "{}") }
            s.route("POST /polls/p2/vote") { reply(409, """{"message":"Голосование закрыто"}""") }
            s.signIn()
            val repo = PollsRepository(PollsModule.providePollsApi(s.retrofit), s.socket, s.auth, s.scope, s.disk)
            val vm = VotingViewModel(repo, ReadsRepository(ReadsModule.provideReadsApi(s.retrofit), s.disk), SectionProposals(s.chats), s.auth, ActiveFamily())
            withTimeout(10_000) { vm.state.first { it.polls?.size == 2 } }
            vm.vote("p1", "o2")
            withTimeout(10_000) { vm.state.first { st -> st.busy.isEmpty() && st.polls!!.first { it.id == "p1" }.myOptionId == "o2" } }
            // This repeats the option already chosen. The check below finds only one p1 vote, so
            // this call sends nothing.
            vm.vote("p1", "o2")

            // The padded answer reaches the server trimmed to Завтра, as the recorded body below
            // shows.
            vm.voteCustom("p2", "  Завтра ")
            assertEquals("Голосование закрыто", withTimeout(10_000) { vm.messages.first() })
            withTimeout(10_000) { vm.state.first { it.busy.isEmpty() } }
            // The first load, the refresh after the vote and the reload after the refused one.
            val sent = mutableListOf<String>()
            // Requests are drained every 20 ms until three list loads are seen. Each is kept as
            // method, path and body, so a bodyless request ends in a space.
            withTimeout(10_000) {
                while (sent.count { it == "GET /api/polls " } < 3) {
                    generateSequence { s.requests.poll() }.forEach { sent += "${it.method} ${it.url.encodedPath} ${it.body?.utf8().orEmpty()}" }
                    kotlinx.coroutines.delay(20)
                }
            }
            assertEquals(listOf("POST /api/polls/p1/vote {\"optionId\":\"o2\"}", "POST /api/polls/p2/vote {\"customText\":\"Завтра\"}"), sent.filter { "/vote" in it })
            assertTrue("POST /api/reads/voting/seen " in sent)
        }
    }

    @Test
    fun `create needs a question and two filled options, refuses a past deadline and may go to moderation`() = runBlocking<Unit> {
        // The reply's approvedAt is null, and the form is then expected to report
        // sentForModeration.
        server.route("POST /api/polls" to """{"id":"p9","question":"Дата?","approvedAt":null}""")
        val vm = CreatePollViewModel(repo(), ActiveFamily())
        vm.setQuestion("Дата?")
        vm.setOption(0, "Суббота")
        // A blank option does not count, so only one option is filled and submit is refused with
        // NEED_QUESTION_AND_OPTIONS.
        vm.setOption(1, "  ")
        vm.submit()
        assertEquals(CreatePollViewModel.NEED_QUESTION_AND_OPTIONS, withTimeout(5_000) { vm.messages.first() })
        // A deadline in 2000 is refused with PAST_DEADLINE and not stored, so the later submit
        // sends no closesAt at all.
        vm.setDeadline(LocalDateTime.of(2000, 1, 1, 0, 0))
        assertEquals(CreatePollViewModel.PAST_DEADLINE, withTimeout(5_000) { vm.messages.first() })
        assertNull(vm.form.value.closesAt)

        // Index 2 holds the second filled option. The blank at index 1 is dropped, leaving Суббота
        // and Воскресенье in the sent JSON.
        vm.addOption()
        vm.setOption(2, "Воскресенье")
        vm.setAllowCustom(true)
        vm.submit()
        withTimeout(5_000) { vm.form.first { it.sentForModeration } }
        val json = server.taken().body("POST /api/polls")
        assertTrue("\"options\":[\"Суббота\",\"Воскресенье\"]" in json && "\"allowCustom\":true" in json, json)
        assertFalse("closesAt" in json, json)
    }

    @Test
    fun `details list the voters, and a refused load shows the server's reason`() = runBlocking<Unit> {
        server.route(
            "GET /api/polls/p1/details" to """{"id":"p1","question":"Куда?","total":1,"votes":[{"userName":"Анна","optionText":"Море"}]}""",
            "GET /api/polls/p2/details" to """403 {"message":"Голоса скрыты"}""",
        )
        val vm = PollDetailsViewModel(repo())
        // A poll opened while another still loads is the one shown.
        vm.start("p2")
        vm.start("p1")
        val details = withTimeout(5_000) { vm.state.first { it.details != null } }.details!!
        assertEquals(listOf("Анна" to "Море"), details.votes.map { it.userName to it.optionText })

        val hidden = PollDetailsViewModel(repo())
        hidden.start("p2")
        assertEquals("Голоса скрыты", withTimeout(5_000) { hidden.state.first { it.error != null } }.error)
    }

    @Test
    fun `the poll archive loads, unarchives and deletes`() = runBlocking<Unit> {
        server.route("GET /api/polls/archived" to polls, "POST /api/polls/p1/unarchive" to "{}", "DELETE /api/polls/p2" to "{}")
        val vm = PollArchiveViewModel(repo())
        withTimeout(5_000) { vm.state.first { it.polls?.size == 2 } }
        vm.unarchive("p1")
        // Unarchiving p1 takes it out of the archive list; deleting p2 then leaves the list empty.
        withTimeout(5_000) { vm.state.first { it.polls?.map(Poll::id) == listOf("p2") } }
        vm.delete("p2")
        withTimeout(5_000) { vm.state.first { it.polls?.isEmpty() == true } }
    }

    @Test
    fun `results show once voted or closed, bars never divide by zero`() {
        val now = Instant.parse("2030-05-01T12:00:00Z")
        val open = Poll("p", "?", closesAt = now.plusSeconds(60), options = listOf(PollOption("o", "a", 1)))
        assertFalse(open.showsResults(now))
        assertTrue(open.copy(myOptionId = "o").showsResults(now))
        // A closesAt equal to now already counts as closed, so the boundary is inclusive.
        assertTrue(open.copy(closesAt = now).isClosed(now))
        // closed = true gives the closed label even though closesAt is still a minute away.
        assertEquals("Закрыто", deadlineLabel(open.copy(closed = true), now))
        // voteFraction(count, total): a zero total gives 0 rather than dividing by zero, 5 of 4 is
        // capped at 1, and 1 of 4 is 0.25.
        assertEquals(0f, voteFraction(3, 0))
        assertEquals(1f, voteFraction(5, 4))
        assertEquals(0.25f, voteFraction(1, 4))
    }
}
