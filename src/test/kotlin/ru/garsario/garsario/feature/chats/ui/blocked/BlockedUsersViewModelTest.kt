/*
 * Runs BlockedUsersViewModel against ChatsServer with Main set to UnconfinedMain. It lists blocked
 * users from GET users/me/blocks, then unblocks one user the server releases and one it refuses.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** The blocked-users screen's model against the server: the list and unblocking. */
class BlockedUsersViewModelTest {
    private val s = ChatsServer()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    @Test
    fun `blocked people are listed and an unblock removes only the one the server released`() = runBlocking<Unit> {
        s.route("GET /users/me/blocks") {
            // Entries may carry userId or id; the one with neither is dropped, and the blank name
            // becomes the default label seen in the expected list.
            reply(200, """[{"userId":"u1","name":"Анна"},{"id":"u2","name":" "},{"name":"без id"}]""")
        }
        s.route("DELETE /users/u1/block") {
            // The server's user:block-updated echo reaches the client while the request is open.
            val before = s.visibility.stamp()
            s.push("user:block-updated", """{"userId":"u1","blocked":false,"byMe":true}""")
            val until = System.currentTimeMillis() + 10_000
            while (s.visibility.stamp() == before && System.currentTimeMillis() < until) Thread.onSpinWait()
            reply(200, "{}")
        }
        s.route("DELETE /users/u2/block") { reply(500, "{}") }
        s.signIn()
        s.connectSocket()
        val vm = BlockedUsersViewModel(s.api, s.chats)
        val loaded = withTimeout(10_000) { vm.state.first { !it.loading } }
        assertEquals(listOf(BlockedUser("u1", "Анна", null), BlockedUser("u2", "Без имени", null)), loaded.people)

        vm.unblock("u1")
        // Success removes u1 and clears the busy set.
        withTimeout(10_000) { vm.state.first { s -> s.people?.none { it.userId == "u1" } == true && s.busy.isEmpty() } }
        vm.unblock("u2")
        val failed = withTimeout(10_000) { vm.state.first { it.error != null && it.busy.isEmpty() } }
        // The 500 sets an error, clears busy and leaves u2 in the list.
        assertNotNull(failed.people?.find { it.userId == "u2" })
    }
}
