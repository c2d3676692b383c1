/*
 * Exercises the people tab's search and live presence, and the matching of a Windows contacts
 * folder against server users. Every view model shares one loopback ChatsServer with a users API,
 * a repository and a contact-names store built once per test instance. The presence check wires
 * LiveChatPresence to a fake network watch and a visible, focused window, and combines activity
 * flags with the selected home tab. The contacts test points the user.home property at a temporary
 * folder while it runs and restores it in a finally block.
 */
package ru.garsario.garsario.feature.people

import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetPlatform
import ru.garsario.garsario.core.net.NetWatch
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases
import ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** The people tab (search and live presence) and the match of the Windows contacts folder. */
class PeopleTest {
    private val s = ChatsServer()
    private val usersApi = s.retrofit.create(UsersApi::class.java)
    private val users = UsersRepository(usersApi, s.auth, s.disk)
    /**
     * The alias store gets stub callbacks, and one of them throws if it is ever invoked.
     */
    private val names = ContactNames(PhoneBook(), usersApi, s.disk, PhoneContactAliases({ null }, { error("off") }, { null }, { _, _ -> }, { false }))

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    @Test
    fun `people are searched without me and shown online while the tab is open`() = runBlocking<Unit> {
        // Only the query "ан" yields results. The list mixes the signed-in user, a
        // surname-and-name entry, a login-only entry and an entry whose id is a number.
        s.route("GET /users/search") { r ->
            reply(200, if (r.url.queryParameter("q") == "ан") {
                """[{"id":"me","firstName":"Я"},{"id":"u1","lastName":"Лee","firstName":"Анна"},{"id":"u2","login":"anton"},{"id":7}]"""
            } else "[]")
        }
        s.route("GET /users/u1/presence") { reply(200, """{"online":true}""") }
        s.route("GET /users/u2/presence") { reply(200, """{"online":true,"hidden":true}""") }
        s.signIn()
        val vm = PeopleViewModel(users, s.auth, names)
        // Creating the view model already runs one search with an empty query before anything is
        // typed.
        assertEquals("", s.nextCall("GET /users/search").url.queryParameter("q"))
        vm.setQuery("а")
        // The trailing space is dropped, and the next recorded search is "ан", so the intermediate
        // "а" is expected never to reach the server.
        vm.setQuery("ан ")
        val found = withTimeout(10_000) { vm.state.first { it.people.isNotEmpty() } }.people
        // The signed-in user and the entry with a numeric id are missing. A user with names shows
        // last name then first name, and one with only a login shows the login.
        assertEquals(listOf("Лee Анна" to "u1", "anton" to "u2"), found.map { it.name to it.id })
        assertEquals("ан", s.nextCall("GET /users/search").url.queryParameter("q"))

        // presence as rememberPeoplePresence asks for it: the visible rows, while resumed, focused and on the tab
        s.connectSocket()
        val visibility = AppVisibility().apply { setWindowState(visible = true, minimized = false, focused = true) }
        // The fake platform always reports a generic connection and returns a closer that does
        // nothing, so presence never sees the network drop.
        val net = NetWatch(object : NetPlatform {
            override fun activeKind() = NetKind.Other
            override fun watch(listener: NetPlatform.Listener) = AutoCloseable {}
        })
        val presence = PeoplePresenceViewModel(
            LiveChatPresence(s.retrofit.create(ChatScreenApi::class.java), s.socket, s.auth, s.chats, visibility, net, s.scope),
            HomeTabs(),
        )
        // The two constant true flows stand in for the resumed and focused conditions from the
        // comment above, so only the current tab can switch presence on or off.
        val active = combine(flowOf(true), flowOf(true), presence.tabs.current, ::peoplePresenceActive)
        val online = MutableStateFlow(emptySet<String>())
        val watching = launch(Dispatchers.Default) {
            // Only the ids of the rows given as visible are watched, and each emitted set of
            // online ids is copied into the `online` state.
            presence.presence.observe(flowOf(visiblePeopleIds(found, found.map { it.id }.toSet())), active).collect { online.value = it }
        }
        // Selecting the tab makes the combined flag true, which starts presence polling.
        presence.tabs.select(HomeTab.Contacts)
        // Both users report online, but u2 is hidden, so only u1 is expected in the online set.
        assertEquals(setOf("u1"), withTimeout(10_000) { online.first { it.isNotEmpty() } })
        // A socket push marking u1 offline must empty the set without a new poll.
        s.push("presence:update", """{"userId":"u1","online":false}""")
        withTimeout(10_000) { online.first { it.isEmpty() } }
        watching.cancel()
    }

    @Test
    fun `the Windows contacts folder is matched with users and a match opens a direct chat`() = runBlocking<Unit> {
        val home = System.getProperty("user.home")
        // nanoTime makes the folder name unique, so repeated runs do not read each other's contact
        // files.
        val fake = File("target/test-home/people-${System.nanoTime()}").absoluteFile
        File(fake, "Contacts").mkdirs()
        File(fake, "Contacts/anna.contact").writeText(
            """<c:contact xmlns:c="http://schemas.microsoft.com/Contact"><c:NameCollection><c:Name><c:FormattedName>Аня</c:FormattedName></c:Name></c:NameCollection>
              <c:PhoneNumberCollection><c:PhoneNumber><c:Number>8 (916) 123-45-67</c:Number></c:PhoneNumber></c:PhoneNumberCollection></c:contact>""",
        )
        // The contacts folder is looked up under user.home, so the property is redirected for this
        // test only and restored in finally.
        System.setProperty("user.home", fake.path)
        try {
            s.route("POST /users/match-contacts") { reply(200, """[{"id":"u1","firstName":"Анна","lastName":"Ли","phone":"+79161234567"}]""") }
            s.route("POST /chats/direct") { reply(200, """{"id":"d1","type":"direct"}""") }
            s.route("GET /chats") { reply(200, "[]") }
            s.signIn()
            // Loads the name cache for the signed-in user before the match view model reads it.
            names.refresh("me")
            val vm = ContactsMatchViewModel(
                ContactsRepository(PhoneBook(), users, s.disk, names),
                // no call is placed here, so the calls engine is not needed
                ContactActions(s.chats, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CallApi::class.java)) { _, _, _ -> null } as CallApi),
            )
            // The awaited state must have a non-empty contact list and must have finished loading;
            // the match must hold exactly one contact.
            val matched = withTimeout(10_000) { vm.state.first { !it.contacts.isNullOrEmpty() && !it.loading } }.contacts!!.single()
            assertEquals("Аня", matched.localName)
            // The local number "8 (916) 123-45-67" is sent as "+79161234567": the leading 8
            // becomes +7 and the spaces, brackets and dashes are removed.
            assertEquals("""{"phones":["+79161234567"]}""", s.nextCall("POST /users/match-contacts").body!!.utf8())

            vm.chat(matched)
            // Opening a chat with the match creates direct chat d1 and emits a route built from
            // the user's full name and id.
            assertEquals(ChatRoute(chatId = "d1", title = matched.fullName, type = "direct", peerId = "u1"), withTimeout(10_000) { vm.routes.first() })
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
