/*
 * Checks SubgroupsViewModel against ChatsServer. The chat list and the user's family memberships
 * are served by routes, and the subgroup creation route succeeds once and then answers 403 with a
 * message. The view model narrows the chat list to one family's group chats, narrows again by
 * query, and reports creations as Open or Message events. The chat list is refreshed before the
 * view model is built, so subgroups show from its first state. A second test calls
 * canCreateSubgroup directly to pin down who may create.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.lifecycle.SavedStateHandle
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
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
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.feature.families.data.FamiliesApi
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Membership

/** A family's subgroups: listed from the chat list, searched, and created on the server. */
class SubgroupsViewModelTest {
    private val s = ChatsServer()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    @Test
    fun `a family's subgroups are listed and searched, and a new one is created and opened`() = runBlocking<Unit> {
        // Only g1 and g2 are group chats of family f1; the family chat itself and the other
        // family's group must be left out.
        s.route("GET /chats") {
            reply(200, """[{"id":"f","type":"family","familyId":"f1","title":"Семья"},
                {"id":"g1","type":"group","familyId":"f1","title":"Дети"},{"id":"g2","type":"group","familyId":"f1","title":"Взрослые"},
                {"id":"x","type":"group","familyId":"f2","title":"Дети соседей"}]""")
        }
        s.route("GET /families/mine") {
            // The user is an approved plain member of f1, which the rules below do not let create.
            reply(200, """[{"id":"m1","role":"user","status":"approved","family":{"id":"f1","name":"Семья"}}]""")
        }
        var created = 0
        // created counts every call: the first gets id g3, and every later call gets a 403 whose
        // message the view model passes on.
        s.route("POST /chats/subgroup") { if (created++ == 0) reply(200, """{"id":"g3"}""") else reply(403, """{"message":"Нет прав"}""") }
        s.signIn()
        // Loads the chat list into s.chats before the view model reads it.
        s.chats.refresh()
        val vm = SubgroupsViewModel(
            s.chats, FamiliesRepository(s.retrofit.create(FamiliesApi::class.java), s.socket, s.scope, s.disk, s.tokens), s.auth,
            SavedStateHandle(mapOf("familyId" to "f1", "familyName" to "Семья")),
        )
        // A plain member sees the subgroups but may not create one.
        val shown = withTimeout(10_000) { vm.state.first { it.subgroups.size == 2 && !it.canCreate } }
        assertEquals(listOf("g1", "g2"), shown.subgroups.map { it.id })
        vm.onQuery("дет")
        // The query matches Дети despite the capital letter, and leaves Взрослые out.
        withTimeout(10_000) { vm.state.first { st -> st.subgroups.map { it.id } == listOf("g1") } }

        // The title is trimmed both in the route that is opened and in the body sent to the
        // server.
        vm.create("  Кружок  ")
        assertEquals(
            SubgroupsEvent.Open(ChatRoute(chatId = "g3", title = "Кружок", type = "group", familyId = "f1")),
            withTimeout(10_000) { vm.events.first() },
        )
        // The body holds only the family id and the trimmed title.
        assertEquals("""{"familyId":"f1","title":"Кружок"}""", s.requests.first { it.url.encodedPath == "/api/chats/subgroup" }.body?.utf8())
        // the open is sent before the screen stops creating, and a creation asked for meanwhile is dropped
        withTimeout(10_000) { vm.state.first { !it.creating } }
        // A blank title is dropped without a request, so only the second call reaches the server
        // and gets the 403.
        vm.create(" ")
        vm.create("Ещё")
        assertEquals(SubgroupsEvent.Message("Нет прав"), withTimeout(10_000) { vm.events.first() })
        // Two server calls in all: the one that made g3 and the refused one.
        assertEquals(2, created)
    }

    @Test
    fun `an admin or an approved moderator of the family may create, and nothing is barred before memberships load`() {
        fun member(role: String, status: String, family: String = "f1") = Membership("m", role, status, Family(family, "", ""))
        // With mine null, memberships have not loaded yet, and no one is barred.
        assertTrue(canCreateSubgroup(isAdmin = false, mine = null, familyId = "f1"))
        assertTrue(canCreateSubgroup(isAdmin = true, mine = emptyList(), familyId = "f1"))
        assertTrue(canCreateSubgroup(isAdmin = false, mine = listOf(member("moderator", "approved")), familyId = "f1"))
        // A pending moderator is refused, and so is an approved moderator of another family.
        assertFalse(canCreateSubgroup(isAdmin = false, mine = listOf(member("moderator", "pending")), familyId = "f1"))
        assertFalse(canCreateSubgroup(isAdmin = false, mine = listOf(member("moderator", "approved", "f2")), familyId = "f1"))
    }
}
