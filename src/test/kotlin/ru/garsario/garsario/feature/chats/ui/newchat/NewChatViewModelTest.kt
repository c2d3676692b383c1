/*
 * Runs NewChatViewModel against ChatsServer, a routed fake backend whose retrofit, auth, disk,
 * tokens and database go straight into the view model and its repositories. Routes are registered
 * before signIn and before the view model is built, so the first directory search already has
 * answers. The test opens a direct chat, builds a group from both people found, and starts the
 * self chat on a fresh view model. It reads each result from the route in the Open event.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.lifecycle.SavedStateHandle
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.contacts.data.PhoneContactAliases
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** Starting chats: one to one, a group of picked people, and the chat with oneself. */
class NewChatViewModelTest {
    private val s = ChatsServer()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    private fun viewModel(): NewChatViewModel {
        val usersApi = s.retrofit.create(UsersApi::class.java)
        // The alias source is all lambdas that return null or false, except one that throws if it
        // is ever called, so phone contacts play no part.
        val names = ContactNames(PhoneBook(), usersApi, s.disk, PhoneContactAliases({ null }, { error("off") }, { null }, { _, _ -> }, { false }))
        return NewChatViewModel(
            UsersRepository(usersApi, s.auth, s.disk), s.chats, s.auth, names, s.tokens, s.db.chats(), s.retrofit,
            SavedStateHandle(),
        )
    }

    /**
     * The first event must be Open; any other type fails the cast.
     */
    private suspend fun opened(vm: NewChatViewModel): ChatRoute =
        (withTimeout(10_000) { vm.events.first() } as NewChatEvent.Open).route

    @Test
    fun `direct, group and self chats are created on the server and opened`() = runBlocking<Unit> {
        s.route("GET /users/search") { reply(200, """[{"id":"u1","firstName":"Анна","login":"anna"},{"id":"u2","firstName":"Иван"}]""") }
        s.route("POST /chats/direct") { reply(200, """{"id":"d1","type":"direct"}""") }
        // The request body is echoed back inside the reply.
        s.route("POST /chats/private") { r -> reply(200, """{"id":"p1","echo":${r.body!!.utf8()}}""") }
        s.route("POST /chats/self") {
            reply(200, """{"id":"s1","type":"direct","isSelf":true,"peerId":null,"canCall":false}""")
        }
        s.route("GET /chats") { reply(200, "[]") }
        s.signIn()
        val vm = viewModel()
        // Waits for both search hits before picking anyone from the directory.
        val directory = withTimeout(10_000) { vm.state.first { it.directory.size == 2 } }.directory

        vm.openPerson(directory.first { it.id == "u1" })
        // The title comes from the user's firstName and the peer id from the picked user.
        assertEquals(ChatRoute(chatId = "d1", title = "Анна", peerId = "u1", type = "direct"), opened(vm))
        // the open is sent before the screen stops being busy, and a group asked for while busy is dropped
        withTimeout(10_000) { vm.state.first { !it.creating } }

        // Group mode with both people ticked; the title below joins their first names with a
        // comma.
        vm.chooseGroup()
        directory.forEach(vm::toggle)
        vm.create()
        val group = opened(vm)
        assertEquals(ChatRoute(chatId = "p1", title = "Анна, Иван", type = "private"), group)

        // A created group keeps its screen busy until it is left, so the self chat starts anew.
        val fresh = viewModel()
        // The isSelf flag from the server's reply reaches the route.
        fresh.selfChat()
        val self = opened(fresh)
        assertEquals("s1", self.chatId)
        assertEquals(true, self.isSelf)
    }
}
