/*
 * Runs AdminChatViewModel over the real ChatListRepository from ChatsServer, with Main set to a
 * single-thread executor. It checks which UiState the screen settles on for a list holding the
 * admins chat, a list without it, and a failed GET chats. Each view model goes into a
 * ViewModelStore that tearDown clears before the server closes and the executor shuts.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModelStore
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply

/** The admin chat found in the chat list from a server on loopback. */
@OptIn(ExperimentalCoroutinesApi::class)
class AdminChatTest {
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Clearing the store in tearDown ends every view model before the server and its scope close.
     */
    private val store = ViewModelStore()
    private val s = ChatsServer()

    @BeforeTest fun setUp() = Dispatchers.setMain(main)

    @AfterTest fun tearDown() {
        store.clear()
        s.close()
        Dispatchers.resetMain()
        main.close()
    }

    /** The state the screen settles on: the list's rows reach the view model just after it is marked loaded. */
    private suspend fun stateWith(code: Int, list: String, settled: (AdminChatViewModel.UiState) -> Boolean): AdminChatViewModel.UiState {
        s.route("GET /chats") { reply(code, list) }
        // The key joins code and body, so two calls in one test don't replace each other's view
        // model in the store.
        val vm = AdminChatViewModel(s.chats).also { store.put("admin$code$list", it) }
        return withTimeout(10_000) { vm.state.first(settled) }
    }

    @Test
    fun `the admin chat is the one with the admins key`() = runBlocking {
        s.signIn()
        // Only a1 carries systemKey admins; c1 is an ordinary group.
        val state = stateWith(200, """[{"id":"c1","type":"group","title":"Семья"},{"id":"a1","type":"group","title":"Админы","systemKey":"admins"}]""") { it is AdminChatViewModel.UiState.Ready }
        assertEquals("a1", (state as AdminChatViewModel.UiState.Ready).chat.id)
    }

    @Test
    fun `a list without it is final, and no list at all is offline`() = runBlocking {
        s.signIn()
        // A 500 on GET chats leaves no list at all, which settles as Offline.
        assertEquals(AdminChatViewModel.UiState.Offline, stateWith(500, "{}") { it != AdminChatViewModel.UiState.Loading })
        // A list that loads but lacks the key settles as Unavailable.
        assertEquals(AdminChatViewModel.UiState.Unavailable, stateWith(200, """[{"id":"c1","type":"group","title":"Семья"}]""") { it != AdminChatViewModel.UiState.Loading })
    }
}
