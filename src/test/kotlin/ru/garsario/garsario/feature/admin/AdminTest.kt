/*
 * Exercises the admin, moderation and announcements view models against ChatsServer, which answers
 * routed requests and records them. Each test registers replies by request line, signs in and
 * builds repositories on the server's Retrofit. It then reads view model flows under timeouts and
 * checks the requests that reached the server.
 */
package ru.garsario.garsario.feature.admin

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.admin.data.AdminApi
import ru.garsario.garsario.feature.admin.data.AdminRepository
import ru.garsario.garsario.feature.admin.ui.AdminViewModel
import ru.garsario.garsario.feature.admin.ui.Loadable
import ru.garsario.garsario.feature.announcements.data.AnnouncementsApi
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository
import ru.garsario.garsario.feature.announcements.ui.AnnouncementsViewModel
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.families.data.FamiliesModule
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.moderation.data.ModerationApi
import ru.garsario.garsario.feature.moderation.data.ModerationRepository
import ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel
import ru.garsario.garsario.feature.reads.data.ReadsApi
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi

/** The admin panel, the moderation queue and the announcements, through their view models. */
class AdminTest {
    private val s = ChatsServer()
    /**
     * Lazy, so only the tests that use it build it, once s exists.
     */
    private val families by lazy { FamiliesRepository(FamiliesModule.provideFamiliesApi(s.retrofit), s.socket, s.scope) }

    /**
     * UnconfinedMain stands in for Dispatchers.Main, so view model work runs without a UI thread;
     * close resets it after each test.
     */
    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        s.close()
        Dispatchers.resetMain()
    }

    @Test
    fun `the admin sees stats and users, makes an admin, deactivates a user and sets the heritage image`() = runBlocking<Unit> {
        // Mutable, so the admin route below can flip isAdmin and later list requests return the
        // change.
        var u2 = """{"id":"u2","firstName":"Оля","login":"olya","isAdmin":false,"isActive":true}"""
        // families arrives as a string and posts as a fraction, and the view model still yields
        // 12, 3 and 4.
        s.route("GET /admin/stats") { reply(200, """{"users":12,"families":"3","posts":4.9}""") }
        // Without a query the list also holds an entry with no id, yet the view model keeps only
        // u2.
        s.route("GET /admin/users") { r -> reply(200, if (r.url.queryParameter("q") == "ол") "[$u2]" else "[$u2,{\"login\":\"broken\"}]") }
        s.route("POST /admin/users/u2/admin") { u2 = u2.replace("\"isAdmin\":false", "\"isAdmin\":true"); reply(200, "{}") }
        s.route("POST /admin/users/u2/active") { reply(403, """{"message":"Нельзя"}""") }
        s.route("POST /settings/heritage") { reply(200, """{"url":"https://cdn.example/heritage.jpg"}""") }
        s.signIn()
        val settings = AppSettingsRepository(s.retrofit.create(SettingsApi::class.java), s.scope)
        val vm = AdminViewModel(AdminRepository(s.retrofit.create(AdminApi::class.java)), settings, s.auth, Dispatchers.IO)
        val stats = (withTimeout(10_000) { vm.stats.first { it is Loadable.Ready } } as Loadable.Ready).value
        assertEquals(listOf(12, 3, 4), listOf(stats.users, stats.families, stats.posts))
        val user = (withTimeout(10_000) { vm.users.first { it is Loadable.Ready } } as Loadable.Ready).value.single()

        // The leading space is trimmed before the query is sent.
        vm.setQuery(" ол")
        // The first recorded users request is skipped; the one after it carries q=ол.
        s.nextCall("GET /admin/users")
        assertEquals("ол", s.nextCall("GET /admin/users").url.queryParameter("q"))

        vm.toggleAdmin(user)
        assertEquals("""{"isAdmin":true}""", s.nextCall("POST /admin/users/u2/admin").body!!.utf8())
        // The refreshed list shows u2 as an admin, because the route above changed its reply.
        withTimeout(10_000) { vm.users.first { (it as? Loadable.Ready)?.value?.single()?.isAdmin == true } }
        vm.toggleActive(user)
        assertEquals("""{"isActive":false}""", s.nextCall("POST /admin/users/u2/active").body!!.utf8())
        // The message from the 403 body is appended to the failure text.
        assertEquals("Не получилось: Нельзя", withTimeout(10_000) { vm.messages.first() })

        // The image goes under target/test-home with a nanoTime name, so runs do not collide.
        val image = File("target/test-home/admin-${System.nanoTime()}.png").apply { parentFile.mkdirs() }
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image)
        vm.uploadHeritage(image)
        assertEquals("Фото наследия обновлено для всех", withTimeout(10_000) { vm.messages.first() })
        withTimeout(10_000) { vm.heritageUrl.first { it == "https://cdn.example/heritage.jpg" } }
        // The multipart part is named heritage.jpg although the source is a PNG with another name.
        assertTrue(s.nextCall("POST /settings/heritage").body!!.utf8().contains("filename=\"heritage.jpg\""))
    }

    @Test
    fun `the moderation queue lists families and content and takes decisions`() = runBlocking<Unit> {
        s.route("GET /families/pending") { reply(200, """[{"id":"f1","name":"Ивановы","createdBy":{"firstName":"Анна"}}]""") }
        s.route("GET /events/pending-moderation") { reply(200, """[{"id":"e1","title":"Сбор","family":{"name":"Ивановы"}},{"title":"без id"}]""") }
        // The announcements queue fails with 500.
        s.route("GET /announcements/pending-moderation") { reply(500, "{}") }
        s.route("GET /polls/pending-moderation") { reply(200, """[{"id":"e1","question":"Когда?"}]""") }
        s.route("POST /families/f1/approve-family") { reply(200, "{}") }
        s.route("POST /polls/e1/reject") { reply(200, "{}") }
        s.signIn()
        val vm = AdminModerationViewModel(ModerationRepository(s.retrofit.create(ModerationApi::class.java), families, s.socket, s.scope))
        val loaded = withTimeout(10_000) { vm.state.first { !it.loading } }
        assertEquals(listOf("f1"), loaded.families.map { it.id })
        // a failed queue is skipped; the same id in two sections stays two items
        assertEquals(listOf("Сбор", "Когда?"), loaded.content.map { it.title })

        vm.decideFamily(loaded.families.single(), approve = true)
        assertEquals("Фамилия одобрена", withTimeout(10_000) { vm.messages.first() })
        // The last item is the poll e1, so the rejection goes to the polls path even though an
        // event shares the id.
        vm.decideContent(loaded.content.last(), approve = false)
        assertEquals("Отклонено", withTimeout(10_000) { vm.messages.first() })
        s.nextCall("POST /families/f1/approve-family")
        s.nextCall("POST /polls/e1/reject")
    }

    @Test
    fun `announcements are read for the active family, marked seen and posted for moderation`() = runBlocking<Unit> {
        s.route("POST /reads/announcements/seen") { reply(200, "{}") }
        // An empty family list means the user holds no role in f1.
        s.route("GET /families/mine") { reply(200, "[]") }
        s.route("GET /announcements") { r ->
            reply(200, if (r.url.queryParameter("familyId") == "f1") """[{"id":"a1","text":"Сбор в субботу","approvedAt":"2026-01-01T00:00:00Z"}]""" else "[]")
        }
        s.route("POST /announcements") { reply(200, """{"id":"a2","text":"Новое","approvedAt":null}""") }
        s.route("GET /chats") { reply(200, """[{"id":"sys1","type":"system","systemKey":"announcements","title":"Объявления"}]""") }
        s.signIn()
        val active = ActiveFamily().apply { set("f1") }
        val vm = AnnouncementsViewModel(
            AnnouncementsRepository(s.retrofit.create(AnnouncementsApi::class.java), s.disk),
            ReadsRepository(s.retrofit.create(ReadsApi::class.java), s.disk), active, s.auth, families, s.chats,
        )
        assertEquals(listOf("Сбор в субботу"), withTimeout(10_000) { vm.state.first { it.items != null } }.items!!.map { it.text })
        // Loading the list also reports the announcements as seen.
        s.nextCall("POST /reads/announcements/seen")
        // neither an admin nor a moderator of f1: the post goes to moderation
        vm.publish("  Новое ")
        // The posted reply has no approval time, and the view model answers with its pending text.
        assertEquals(AnnouncementsViewModel.PENDING_TEXT, withTimeout(10_000) { vm.messages.first() })
        // The text is trimmed and sent with the active family id.
        assertEquals("""{"text":"Новое","familyId":"f1"}""", s.nextCall("POST /announcements").body!!.utf8())

        active.set(null)
        // With no active family the list becomes empty.
        assertEquals(emptyList(), withTimeout(10_000) { vm.state.first { it.items?.isEmpty() == true } }.items)

        vm.openProposals()
        // openProposals routes to the system chat whose systemKey is announcements.
        assertEquals("sys1", (withTimeout(10_000) { vm.routes.first() } as ChatRoute).chatId)
    }
}
