/*
 * Drives the events section against a loopback MockWebServer. EventsRepository is built over a
 * Retrofit API aimed at that server, the view models are built over the repository, and each test
 * routes canned replies by method and path, acts, and then reads back what the server took. The
 * screen test that needs the signed-in user, the reads endpoint and the chat list uses ChatsServer
 * instead, which supplies its own retrofit, socket, auth, scope and disk. Main is swapped for
 * UnconfinedMain before each test, and the shared IO scope is cancelled and joined before Main is
 * reset. The last tests check the calendar and badge arithmetic with a fixed UTC zone.
 */
package ru.garsario.garsario.feature.events

import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import retrofit2.HttpException
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.events.common.SectionProposals
import ru.garsario.garsario.feature.events.ui.EventsViewModel
import ru.garsario.garsario.feature.reads.data.ReadsModule
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.data.EventBadges
import ru.garsario.garsario.feature.events.data.EventDayCounts
import ru.garsario.garsario.feature.events.data.EventParticipantInfo
import ru.garsario.garsario.feature.events.data.EventsModule
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.feature.events.data.computeEventCounts
import ru.garsario.garsario.feature.events.ui.CalendarGrid
import ru.garsario.garsario.feature.events.ui.CreateEventViewModel
import ru.garsario.garsario.feature.events.ui.EventDetailsViewModel
import ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel
import ru.garsario.garsario.feature.families.data.FamiliesModule
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.body
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.line
import ru.garsario.garsario.feature.retrofit
import ru.garsario.garsario.feature.route
import ru.garsario.garsario.feature.taken

/** Events against a loopback server through EventsRepository and the view models of the section. */
class EventsTest {
    /**
     * Started per test on the loopback address with port 0, so the system picks a free port;
     * closed in stop.
     */
    private val server = MockWebServer()
    /**
     * Repositories and badges built in these tests run here. SupervisorJob keeps one failing child
     * from cancelling the others, and stop cancels the whole scope at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @BeforeTest fun start() {
        server.start(InetAddress.getLoopbackAddress(), 0)
        // Coroutines that the view models launch on Main run on UnconfinedMain, so they work on
        // the JVM without an Android looper.
        Dispatchers.setMain(UnconfinedMain)
    }

    // The sources stop before Main is reset: a view model still collecting them would touch Main meanwhile.
    @AfterTest fun stop() {
        // cancelAndJoin waits until every child has actually finished, not only until cancellation
        // has been asked for.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        server.close()
        Dispatchers.resetMain()
    }

    /**
     * A fresh repository per call, so no cache carries over between tests. It gets no socket
     * events, and a single null where the screen test passes s.auth.
     */
    private fun repo() = EventsRepository(EventsModule.provideEventsApi(server.retrofit()), emptyFlow(), flowOf(null), scope)

    /**
     * Two approved events on the same day. e2 starts two hours before e1 and already carries a
     * maybe answer, which the rollback check depends on.
     */
    private val list = """[{"id":"e1","title":"Сбор","startsAt":"2030-05-01T10:00:00Z","approvedAt":"2030-01-01T00:00:00Z"},
        {"id":"e2","title":"Ужин","startsAt":"2030-05-01T08:00:00Z","myRsvp":"maybe","approvedAt":"2030-01-01T00:00:00Z"}]"""

    @Test
    fun `rsvp shows at once, is sent as rsvp and rolls back when the server refuses`() = runBlocking<Unit> {
        // A reply may begin with a status code, as the 409 here, which makes the e2 answer fail
        // with the server's message.
        server.route(
            "GET /api/events" to list,
            "POST /api/events/e1/rsvp" to "{}",
            "POST /api/events/e2/rsvp" to """409 {"message":"Мероприятие закрыто"}""",
        )
        val repo = repo()
        // rsvp edits the cached list, so the list must be loaded first.
        repo.refresh(null)
        repo.rsvp("e1", Rsvp.Going.key)
        // The new answer is read from the cache right after the call returns.
        assertEquals("going", repo.cached(null)!!.first { it.id == "e1" }.myRsvp)
        // The refused call throws HttpException to the caller, and humanError pulls the server's
        // message out of it.
        val refused = assertFailsWith<HttpException> { repo.rsvp("e2", Rsvp.Declined.key) }
        assertEquals("Мероприятие закрыто", humanError(refused))
        // After the failure, e2's cached answer is back to maybe, not declined.
        assertEquals("maybe", repo.cached(null)!!.first { it.id == "e2" }.myRsvp)
        // The bodies show that each Rsvp is sent by its key in a single rsvp field.
        val sent = server.taken()
        assertEquals("""{"rsvp":"going"}""", sent.body("POST /api/events/e1/rsvp"))
        assertEquals("""{"rsvp":"declined"}""", sent.body("POST /api/events/e2/rsvp"))
    }

    @Test
    fun `the events screen loads for an admin, marks the section seen, reports a refused rsvp and opens the proposals chat`() = runBlocking<Unit> {
        // ChatsServer routes omit the /api prefix that the recorded request paths carry.
        ChatsServer().use { s ->
            s.route("GET /users/me") { reply(200, """{"id":"me","login":"me","isAdmin":true}""") }
            s.route("GET /events") { reply(200, list) }
            s.route("POST /reads/events/seen") { reply(200, "{}") }
            s.route("POST /events/e2/rsvp") { reply(409, """{"message":"Мероприятие закрыто"}""") }
            s.route("GET /chats") { reply(200, """[{"id":"s1","type":"group","title":"Предложения","systemKey":"events"}]""") }
            // Signing in first makes the admin user from GET /users/me available by the time the
            // view model starts.
            s.signIn()
            val repo = EventsRepository(EventsModule.provideEventsApi(s.retrofit), s.socket, s.auth, s.scope, s.disk)
            val reads = ReadsRepository(ReadsModule.provideReadsApi(s.retrofit), s.disk)
            val vm = EventsViewModel(repo, reads, SectionProposals(s.chats), s.auth, ActiveFamily())
            // The wait lasts until both the list and the admin flag are in the state, since they
            // may arrive in separate emissions.
            val shown = withTimeout(10_000) { vm.state.first { it.events != null && it.isAdmin } }
            assertEquals(setOf("e1", "e2"), shown.events!!.map { it.id }.toSet())

            // The refused answer shows up twice: once as a one-off message, and once rsvpBusy is
            // empty again, as the restored maybe.
            vm.rsvp("e2", Rsvp.Declined)
            assertEquals("Мероприятие закрыто", withTimeout(10_000) { vm.messages.first() })
            val after = withTimeout(10_000) { vm.state.first { it.rsvpBusy.isEmpty() } }
            assertEquals("maybe", after.events!!.first { it.id == "e2" }.myRsvp)

            // The route points at the chat whose systemKey is events and is titled with
            // PROPOSALS_TITLE, not with the chat's own title.
            vm.openProposals()
            assertEquals(ChatRoute("s1", EventsViewModel.PROPOSALS_TITLE, systemKey = "events"), withTimeout(10_000) { vm.navigation.first() })
            // Loading the screen also marked the section seen with a POST to the reads endpoint.
            assertTrue(s.requests.any { it.method == "POST" && it.url.encodedPath == "/api/reads/events/seen" })
        }
    }

    @Test
    fun `archive and delete leave the lists, each with its own call`() = runBlocking<Unit> {
        // Each removal has its own endpoint: archive is a POST, delete is a DELETE.
        server.route("GET /api/events" to list, "POST /api/events/e1/archive" to "{}", "DELETE /api/events/e2" to "{}")
        val repo = repo()
        repo.refresh(null)
        repo.archive("e1")
        repo.remove("e2")
        // Both events are gone from the cache, and the server saw exactly the load and the two
        // calls, in this order.
        assertEquals(emptyList(), repo.cached(null))
        assertEquals(listOf("GET /api/events", "POST /api/events/e1/archive", "DELETE /api/events/e2"), server.taken().map { it.line() })
    }

    @Test
    fun `create sends the form and a pending event opens the moderation notice`() = runBlocking<Unit> {
        // The created event comes back with a null approvedAt, which marks it as pending.
        server.route(
            "GET /api/families/mine" to "[]",
            "POST /api/events" to """{"id":"e9","title":"Пикник","startsAt":"2030-06-01T09:00:00Z","approvedAt":null}""",
        )
        // The socket service wraps a bare OkHttpClient and is never connected, so only HTTP is
        // used.
        val families = FamiliesRepository(FamiliesModule.provideFamiliesApi(server.retrofit()), SocketService(OkHttpClient()), scope)
        val vm = CreateEventViewModel(repo(), families, ActiveFamily())
        // An empty form sends nothing and only sets the title error.
        vm.submit()
        withTimeout(5_000) { vm.state.first { it.form.titleError == "Укажите название" } }

        // The title is padded on both sides; the body checked below holds it trimmed.
        vm.setTitle("  Пикник ")
        vm.setLocation("Парк")
        vm.setStart(LocalDateTime.of(2030, 6, 1, 12, 0))
        vm.submit()
        // Because the created event is not approved, the form ends on the moderation notice
        // instead of done.
        withTimeout(5_000) { vm.state.first { it.form.sentForModeration } }
        val json = server.taken().body("POST /api/events")
        // With a new ActiveFamily and an empty families list, the body has no familyId key at all.
        assertTrue("\"title\":\"Пикник\"" in json && "\"location\":\"Парк\"" in json && "familyId" !in json, json)
        // Only acknowledging the notice finishes the form.
        vm.acknowledgeModeration()
        withTimeout(5_000) { vm.state.first { it.form.done } }
    }

    @Test
    fun `details load the participants, grouped going, maybe, declined with empty groups left out`() = runBlocking<Unit> {
        // The participants arrive declined first, and nobody answered maybe.
        server.route(
            "GET /api/events/e1/details" to """{"id":"e1","title":"Сбор","startsAt":"2030-05-01T10:00:00Z","creatorName":"Анна",
                "participants":[{"name":"Б","rsvp":"declined"},{"name":"А","rsvp":"going"}]}""",
        )
        val vm = EventDetailsViewModel(repo())
        vm.start("e1")
        val details = withTimeout(5_000) { vm.state.first { it.details != null } }.details!!
        // groups orders the groups going, maybe, declined no matter what order the input is in,
        // and drops the empty maybe group.
        val groups = EventDetailsViewModel.groups(details.participants)
        assertEquals(listOf(Rsvp.Going, Rsvp.Declined), groups.map { it.first })
        assertEquals(listOf(EventParticipantInfo("А", "going")), groups[0].second)
    }

    @Test
    fun `the archive loads, unarchives and deletes`() = runBlocking<Unit> {
        server.route("GET /api/events/archived" to list, "POST /api/events/e1/unarchive" to "{}", "DELETE /api/events/e2" to "{}")
        val vm = EventsArchiveViewModel(repo())
        // The archive view model loads on construction, with no start call.
        withTimeout(5_000) { vm.state.first { it.events?.size == 2 } }
        vm.unarchive("e1")
        // Unarchiving takes e1 out of the archive list and leaves e2.
        withTimeout(5_000) { vm.state.first { it.events?.map(FamilyEvent::id) == listOf("e2") } }
        vm.delete("e2")
        withTimeout(5_000) { vm.state.first { it.events?.isEmpty() == true } }
    }

    @Test
    fun `a failed load fills the screen only while nothing is shown, with a list a pull reports it`() = runBlocking<Unit> {
        // A 503 carrying a message makes the first load fail.
        server.route("GET /api/events" to """503 {"message":"Сервер занят"}""")
        val repo = repo()
        val messages = mutableListOf<String>()
        // A reload while one still runs is ignored by design, so each step waits for the load's job to end.
        val loads = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        suspend fun settle() = withTimeout(5_000) { loads.coroutineContext.job.children.toList().joinAll() }
        // SectionLoad gets the scope, a check for whether anything is on screen (here, whether the
        // cache is loaded), a sink for one-off messages, and the load itself.
        val load = SectionLoad(loads, { repo.cached(null) != null }, { messages += it }, { repo.refresh(null) })
        load.reload()
        settle()
        // Nothing was shown yet, so the error lands in the screen state.
        assertEquals("Сервер занят", load.state.value.error)

        server.route("GET /api/events" to list)
        load.reload()
        settle()
        // A successful load resets the state to its defaults.
        assertEquals(SectionLoad.State(), load.state.value)
        server.route("GET /api/events" to """503 {"message":"Сервер занят"}""")
        // With a list now cached, a failed pull leaves the screen state without an error and
        // reports the message once through the sink.
        load.reload(pull = true)
        settle()
        loads.cancel()
        assertEquals(null, load.state.value.error)
        assertEquals(listOf("Сервер занят"), messages)
    }

    @Test
    fun `calendar days group by local start date and sort by time, weeks run Monday to Sunday`() {
        // UTC makes the local date equal to the instant's date.
        val zone = ZoneOffset.UTC
        val a = FamilyEvent("a", "A", startsAt = Instant.parse("2030-05-01T10:00:00Z"))
        val b = FamilyEvent("b", "B", startsAt = Instant.parse("2030-05-01T08:00:00Z"))
        // c starts half an hour before midnight UTC, so it stays on its own day.
        val c = FamilyEvent("c", "C", startsAt = Instant.parse("2030-05-02T23:30:00Z"))
        val byDay = CalendarGrid.byDay(listOf(a, b, c), zone)
        // Within a day events are sorted by start, so b at 08:00 comes before a at 10:00.
        assertEquals(listOf("b", "a"), byDay[LocalDate.of(2030, 5, 1)]!!.map { it.id })
        assertEquals(listOf("c"), byDay[LocalDate.of(2030, 5, 2)]!!.map { it.id })

        val weeks = CalendarGrid.weeks(YearMonth.of(2030, 5))
        // Every row has seven days and begins on a Monday.
        assertTrue(weeks.all { it.size == 7 && it.first().dayOfWeek.value == 1 })
        // The month starts midweek, so the first row opens with the Monday before it and the last
        // row closes with the Sunday after the month ends.
        assertEquals(LocalDate.of(2030, 4, 29), weeks.first().first())
        assertEquals(LocalDate.of(2030, 6, 2), weeks.last().last())
        // Nine events are capped at MAX_MARKERS.
        assertEquals(CalendarGrid.MAX_MARKERS, CalendarGrid.markers(9))
        assertEquals(0, CalendarGrid.pageOf(YearMonth.of(2019, 3), YearMonth.of(2035, 12)))
        // monthAt and indexOf give back the same month for a month inside the pager's range.
        assertEquals(YearMonth.of(2031, 2), CalendarGrid.monthAt(CalendarGrid.indexOf(YearMonth.of(2031, 2))))
    }

    @Test
    fun `the badge counter loads the events when watched and again after an event change`() = runBlocking<Unit> {
        // The dates are built from the real today, since the counter works from the current date.
        val today = LocalDate.now(ZoneOffset.UTC)
        fun at(id: String, days: Long) = """{"id":"$id","title":"","startsAt":"${today.plusDays(days)}T12:00:00Z","approvedAt":"2030-01-01T00:00:00Z"}"""
        server.route("GET /api/events" to "[${at("a", 0)},${at("b", 5)}]")
        // A one-slot buffer keeps emit from suspending while the counter's collector is busy.
        val socket = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 1)
        // With a constant 2 for the window, a today and b five days out give one event today and
        // one in the window.
        val badges = EventBadges(EventsRepository(EventsModule.provideEventsApi(server.retrofit()), socket, flowOf(null), scope), flowOf(2), scope) { ZoneOffset.UTC }
        assertEquals(EventDayCounts(today = 1, window = 1), withTimeout(5_000) { badges.counts.first { it.window > 0 } })
        // The reply changes before the socket event, so the reload after it sees a today and c
        // tomorrow.
        server.route("GET /api/events" to "[${at("a", 0)},${at("c", 1)}]")
        // the counter may not listen to changes yet when the first counts arrive: the event is sent until it is heard
        val changed = withTimeout(10_000) {
            var heard: EventDayCounts? = null
            while (heard == null) {
                // event:new is the socket event that makes the counter reload.
                socket.emit(SocketEvent("event:new", null))
                // Each attempt waits up to two seconds for the new counts before the event is sent
                // again.
                heard = withTimeoutOrNull(2_000) { badges.counts.first { it.window == 2 } }
            }
            heard
        }
        assertEquals(EventDayCounts(today = 1, tomorrow = 1, window = 2), changed)
    }

    @Test
    fun `the badge counts today, tomorrow, the day after and the window by start date`() {
        val zone = ZoneOffset.UTC
        val today = LocalDate.of(2030, 5, 1)
        fun at(day: Int) = FamilyEvent("$day", "", startsAt = Instant.parse("2030-05-%02dT12:00:00Z".format(day)))
        // Two events today, one on each of the next two days, one six days out, and one the day
        // before today.
        val events = listOf(at(1), at(1), at(2), at(3), at(7)) + FamilyEvent("old", "", startsAt = Instant.parse("2030-04-30T12:00:00Z"))
        // With a window of 3, the window holds the four events from today through two days ahead;
        // the six-day one and the past one are not counted.
        assertEquals(EventDayCounts(today = 2, tomorrow = 1, dayAfter = 1, window = 4), computeEventCounts(events, 3, today, zone))
    }
}
