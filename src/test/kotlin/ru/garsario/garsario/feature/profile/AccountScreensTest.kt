/*
 * Runs the profile, security, notification and theme view models against a loopback auth server
 * that replays queued replies in order. One IO scope with a supervisor job backs the auth
 * repository, the uploader and the theme parts, and it is cancelled and joined after each test.
 * Every test signs in first and drains that login request. After that, each step queues exactly
 * the replies its calls will use and then takes the recorded requests in the same order. A reply
 * left unused or a request not taken shifts every later assertion, so the number of queued replies
 * has to match the calls each action makes.
 */
package ru.garsario.garsario.feature.profile

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.AuthApiServer
import ru.garsario.garsario.feature.auth.authJson
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.AvatarUploader
import ru.garsario.garsario.feature.profile.ui.EditProfileViewModel
import ru.garsario.garsario.feature.profile.ui.ProfileViewModel
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.ThemeMode
import java.time.LocalTime
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsViewModel
import ru.garsario.garsario.feature.profile.ui.SecurityViewModel
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector
import ru.garsario.garsario.feature.themes.data.ThemesApi
import ru.garsario.garsario.feature.themes.ui.ThemesViewModel
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** Edit profile, security, notification flags and themes, through their view models on a loopback server. */
@OptIn(ExperimentalCoroutinesApi::class)
class AccountScreensTest {
    private val api = AuthApiServer()
    /**
     * The supervisor job keeps one failed background call from cancelling the whole scope, and
     * stop() cancels it as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tokens = MemoryTokens()
    private val retrofit = api.retrofit(tokens)
    /**
     * The auth repository is given fresh session events and an empty set, and it launches its work
     * in the shared scope.
     */
    private val auth = AuthRepository(retrofit.create(AuthApi::class.java), tokens, ru.garsario.garsario.core.api.SessionEvents(), emptySet(), scope)
    private val users = UsersRepository(retrofit.create(UsersApi::class.java), auth, JsonDiskCache.disabled())

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun stop() {
        // the sources stop before Main is reset, so no view model touches Main while it is set
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }; api.close(); Dispatchers.resetMain()
    }

    /**
     * Blocks the test thread until the flow emits a value matching `until`, and fails after 10
     * seconds.
     */
    private fun <T> await(flow: Flow<T>, until: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(until) } }

    /**
     * Queues the login answer and takes the login request, so later takeRequest calls see only the
     * test's own requests.
     */
    private fun signIn() = runBlocking {
        api.reply(authJson("u1", "a1"))
        assertTrue(auth.login("ann", "secret"))
        api.server.takeRequest()
    }

    /**
     * Each call creates its own temporary preferences file, so the saved appearance never carries
     * over between tests.
     */
    private fun themeParts(): Triple<LocalSettings, ThemeController, ThemeSelector> {
        val file = Files.createTempDirectory("themes").resolve("xion_settings.preferences_pb").toFile()
        val local = LocalSettings(scope, PreferenceDataStoreFactory.createWithPath(scope = scope) { file.toOkioPath() })
        val controller = ThemeController(local, scope)
        val repo = ThemeRepository(retrofit.create(ThemesApi::class.java), controller, JsonDiskCache.disabled())
        return Triple(local, controller, ThemeSelector(repo, controller, auth, users, local, scope))
    }

    @Test
    fun `my profile switches to dark and sends it, opens the settings tab and logs out`() {
        signIn()
        val (_, controller, selector) = themeParts()
        val tabs = HomeTabs()
        val vm = ProfileViewModel(auth, AvatarUploader(users, scope, Dispatchers.IO), selector, tabs, controller, scope)
        assertEquals("u1", vm.user.value?.id)

        // Two replies for toggleTheme: the first answers the profile fetch and the second answers
        // the settings patch.
        api.reply("""{"id":"u1","login":"ann","settings":{"notifications":{"feed":false}}}""")
        api.reply("""{"id":"u1","login":"ann","settings":{"appearance":{"mode":"dark"}}}""")
        vm.toggleTheme()
        assertEquals(ThemeMode.Dark, controller.appearance.value.mode)
        assertEquals("/api/users/me", api.server.takeRequest().url.encodedPath)
        val patch = api.server.takeRequest()
        assertEquals("/api/users/me/settings", patch.url.encodedPath)
        // The patch body must hold settings.appearance.mode equal to "dark".
        assertEquals("dark", xionJson.parseToJsonElement(patch.body!!.utf8()).jsonObject["settings"]!!.jsonObject["appearance"]!!.jsonObject["mode"]!!.jsonPrimitive.content)

        vm.selectSettingsTab()
        assertEquals(HomeTab.Settings, tabs.current.value)

        // Answers the logout request. The three awaits below then require auth to end
        // unauthenticated, the busy flag to clear and the user to become null.
        api.reply("{}")
        vm.logout()
        await(auth.state) { it.status == AuthStatus.Unauthenticated }
        await(vm.loggingOut) { !it }
        await(vm.user) { it == null }
    }

    @Test
    fun `picking a dark-mode time turns the schedule on and keeps the other end`() {
        signIn()
        val (local, controller, selector) = themeParts()
        val vm = ThemesViewModel(ThemeRepository(retrofit.create(ThemesApi::class.java), controller, JsonDiskCache.disabled()), selector, controller,
            SocketService(OkHttpClient()), local, AppSettingsRepository(retrofit.create(SettingsApi::class.java), scope))
        // Picking only the start time switches the mode to Schedule and keeps the end time at its
        // default.
        vm.setDarkFrom(LocalTime.of(22, 30))
        val a = controller.appearance.value
        assertEquals(ThemeMode.Schedule, a.mode)
        assertEquals(LocalTime.of(22, 30), a.from)
        assertEquals(Appearance().to, a.to)
        // At 23:00, after the 22:30 start, the theme is dark even though the system is light.
        assertTrue(a.isDark(systemDark = false, now = LocalTime.of(23, 0)))
        // At noon the schedule gives light even though the system is dark, so in Schedule mode the
        // system setting does not decide.
        assertFalse(a.isDark(systemDark = true, now = LocalTime.of(12, 0)))
    }

    @Test
    fun `the edited profile is saved with trimmed names`() {
        signIn()
        val vm = EditProfileViewModel(auth, users, AvatarUploader(users, scope, Dispatchers.IO))
        vm.lastName = "  Ли  "
        // A blank first name must fail validation on save.
        vm.firstName = ""
        vm.save()
        assertTrue(vm.showErrors)
        // The only request so far is the login, so after subtracting it the count is 0 and the
        // invalid save sent nothing.
        assertEquals(0, api.server.requestCount - 1)
        vm.firstName = "Анна"
        api.reply("""{"id":"u1","login":"ann","firstName":"Анна","lastName":"Ли"}""")
        vm.save()
        await(vm.saved) { true }
        val patch = api.server.takeRequest()
        assertEquals("PATCH", patch.method)
        // "  Ли  " is sent as "Ли", and the auth state takes the server's reply.
        assertEquals("Ли", xionJson.parseToJsonElement(patch.body!!.utf8()).jsonObject["lastName"]!!.jsonPrimitive.content)
        assertEquals("Ли", auth.state.value.user?.lastName)
    }

    @Test
    fun `a picked avatar is scaled to a jpeg and uploaded, and an unreadable picture is told`() {
        signIn()
        val vm = EditProfileViewModel(auth, users, AvatarUploader(users, scope, Dispatchers.IO))
        val picked = Files.createTempFile("me", ".png").toFile()
        // A 1600 by 900 PNG stands in for the picked file.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1600, 900, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picked)
        api.reply("""{"id":"u1","login":"ann","firstName":"Ann","avatarUrl":"/uploads/a.jpg"}""")
        vm.uploadAvatar(picked)
        await(auth.state) { it.user?.avatarUrl == "/uploads/a.jpg" }
        val upload = api.server.takeRequest()
        assertEquals("/api/users/me/avatar", upload.url.encodedPath)
        // The upload is multipart, so the bytes before the first 0xFF are cut off: 0xFF begins the
        // JPEG start marker, and the ASCII part headers before it contain no such byte.
        val jpeg = org.jetbrains.skia.Image.makeFromEncoded(upload.body!!.toByteArray().let { b -> b.copyOfRange(b.indexOfFirst { it == 0xFF.toByte() }, b.size) })
        // The 1600-pixel width comes back as 1000 pixels.
        assertEquals(1000, jpeg.width)
        await(vm.avatarBusy) { !it }

        // An empty temporary file cannot be decoded, so a message starting with the upload error
        // text is expected instead of a request.
        vm.uploadAvatar(Files.createTempFile("broken", ".png").toFile())
        assertTrue(await(vm.messages) { true }.startsWith("Ошибка загрузки: "))
    }

    @Test
    fun `security lists sessions, a password change signs in again with the new one, and all sessions end`() {
        signIn()
        // Answers the session list request that the view model sends as soon as it is created.
        api.reply("""[{"userAgent":"Windows","ip":"10.0.0.1"},{"userAgent":""}]""")
        val vm = SecurityViewModel(auth, users, scope)
        await(vm.sessions) { it is SecurityViewModel.Sessions.Loaded }
        assertEquals("/api/users/me/sessions", api.server.takeRequest().url.encodedPath)
        assertEquals(2, (vm.sessions.value as SecurityViewModel.Sessions.Loaded).rows.size)

        // "123" is shorter than 6 characters, so the check fails on the device and no reply is
        // used.
        vm.changePassword("old", "123")
        assertEquals("Новый пароль минимум 6 символов", await(vm.messages) { true })

        // Three replies in order: the password change, the new login with the new password, and
        // the session list reload.
        api.reply("{}")
        api.reply(authJson("u1", "a2"))
        api.reply("[]")
        vm.changePassword("old", "new-secret")
        assertEquals("Пароль изменён", await(vm.messages) { true })
        // the list reloads after the message and must use up its answer before the next answers are queued
        await(vm.sessions) { it is SecurityViewModel.Sessions.Loaded && it.rows.isEmpty() }
        val change = api.server.takeRequest()
        assertEquals("/api/users/me/password", change.url.encodedPath)
        assertEquals("""{"currentPassword":"old","newPassword":"new-secret"}""", change.body?.utf8())
        assertEquals("""{"identifier":"ann","password":"new-secret"}""", api.server.takeRequest().body?.utf8())

        // A 400 answer to the password change is shown as a wrong current password.
        api.reply("""{"message":"bad"}""", code = 400)
        vm.changePassword("wrong", "new-secret")
        assertEquals("Текущий пароль неверен", await(vm.messages) { true })

        // Two replies: one for the revoke call and one for the session list reload after it.
        api.reply("{}"); api.reply("""[{"userAgent":"Windows"}]""")
        vm.revokeAll()
        assertEquals("Все сессии завершены. Возможно, потребуется повторный вход.", await(vm.messages) { true })
        var revoke = api.server.takeRequest()
        // The failed password change is still waiting in the request queue, so requests are
        // skipped until the DELETE.
        while (revoke.method != "DELETE") revoke = api.server.takeRequest()
        assertEquals("/api/users/me/sessions", revoke.url.encodedPath)
        assertEquals(1, (await(vm.sessions) { it is SecurityViewModel.Sessions.Loaded && it.rows.size == 1 } as SecurityViewModel.Sessions.Loaded).rows.size)
    }

    @Test
    fun `a notification switch is merged into the server's settings`() {
        signIn()
        val vm = NotificationsSettingsViewModel(auth, users)
        // Before any settings are loaded, the calls switch reads as on.
        assertTrue(vm.flags.value.getValue("calls"))
        // The first reply answers the profile fetch that the merge starts from, and the second
        // answers the patch.
        api.reply("""{"id":"u1","login":"ann","settings":{"notifications":{"feed":false},"appearance":{"mode":"dark"}}}""")
        api.reply("""{"id":"u1","login":"ann","settings":{"notifications":{"feed":false,"calls":false}}}""")
        vm.set("calls", false)
        await(auth.state) { it.user?.settingsObject != null }
        assertEquals("/api/users/me", api.server.takeRequest().url.encodedPath)
        val patch = api.server.takeRequest()
        assertEquals("/api/users/me/settings", patch.url.encodedPath)
        val sent = xionJson.parseToJsonElement(patch.body!!.utf8()).jsonObject["settings"]!!.jsonObject
        val notifications = sent["notifications"]!!.jsonObject
        assertEquals("false", notifications["calls"]!!.jsonPrimitive.content)
        // the screen sends every switch it shows; other sections come from the server's copy
        assertEquals("true", notifications["feed"]!!.jsonPrimitive.content)
        // The appearance section from the fetched copy is sent back along with the notifications.
        assertTrue(sent.containsKey("appearance"))
        assertFalse(vm.flags.value.getValue("calls"))
    }

    @Test
    fun `themes are listed and the chosen one is applied and remembered`() {
        signIn()
        val file = Files.createTempDirectory("themes").resolve("xion_settings.preferences_pb").toFile()
        val local = LocalSettings(scope, PreferenceDataStoreFactory.createWithPath(scope = scope) { file.toOkioPath() })
        val controller = ThemeController(local, scope)
        val repo = ThemeRepository(retrofit.create(ThemesApi::class.java), controller, JsonDiskCache.disabled())
        val selector = ThemeSelector(repo, controller, auth, users, local, scope)
        // Two themes with the same name and family, one light and one dark, are expected to form a
        // single group.
        api.reply("""[{"id":"t1","name":"Лес","palette":{"mode":"light","family":"forest"}},{"id":"t2","name":"Лес","palette":{"mode":"dark","family":"forest"}}]""")
        val vm = ThemesViewModel(repo, selector, controller, SocketService(OkHttpClient()), local,
            AppSettingsRepository(retrofit.create(SettingsApi::class.java), scope))
        val loaded = await(vm.list) { it is ThemesViewModel.ListState.Loaded } as ThemesViewModel.ListState.Loaded
        assertEquals("/api/themes", api.server.takeRequest().url.encodedPath)
        val group = loaded.groups.first { it.light?.id == "t1" }

        // Answers the apply call, after which the user's theme id must become t1.
        api.reply("{}")
        vm.choose(group)
        await(auth.state) { it.user?.themeId == "t1" }
        assertEquals("/api/themes/apply/t1", api.server.takeRequest().url.encodedPath)
        // The controller's current pair must become the chosen group.
        assertEquals(group.key, controller.pair.value.key)

        // the catalogue: a new theme from the current pair, then default, rename and delete
        api.reply("""{"id":"t3","name":"Море","palette":{"mode":"light"}}""")
        api.reply("""{"id":"t4","name":"Море","palette":{"mode":"dark"}}""")
        api.reply("[]")
        // The name " Море " is sent as "Море".
        vm.createFromCurrent(" Море ")
        assertEquals("Тема сохранена", await(vm.messages) { true })
        val created = api.server.takeRequest()
        assertEquals("POST", created.method)
        val body = xionJson.parseToJsonElement(created.body!!.utf8()).jsonObject
        assertEquals("Море", body["name"]!!.jsonPrimitive.content)
        assertEquals("light", body["palette"]!!.jsonObject["mode"]!!.jsonPrimitive.content)
        val dark = xionJson.parseToJsonElement(api.server.takeRequest().body!!.utf8()).jsonObject["palette"]!!.jsonObject
        assertEquals("dark", dark["mode"]!!.jsonPrimitive.content)
        // the two saved versions make one pair of their own, not two tiles beside the forest pair
        val saved = ThemePairs.groups(loaded.themes + AppThemeDto("t3", palette = body["palette"]!!.jsonObject) + AppThemeDto("t4", palette = dark))
        assertEquals("t4", saved.single { it.light?.id == "t3" }.dark?.id)
        // Takes the list reload request so the next step starts from an empty queue.
        api.server.takeRequest()

        // One reply for setting the default and one for the list reload.
        api.reply("{}"); api.reply("[]")
        vm.setDefault(group)
        assertEquals("Тема по умолчанию изменена", await(vm.messages) { true })
        assertEquals("/api/themes/t1/default", api.server.takeRequest().url.encodedPath)
        api.server.takeRequest()

        // Renaming sends one PUT for each theme in the pair, t1 then t2, followed by a list
        // reload; that makes three replies.
        api.reply("""{"id":"t1","name":"Тайга","palette":{"mode":"light"}}"""); api.reply("""{"id":"t2","name":"Тайга","palette":{"mode":"dark"}}"""); api.reply("[]")
        vm.rename(group, " Тайга ")
        assertEquals("Тема переименована", await(vm.messages) { true })
        val renamed = api.server.takeRequest()
        assertEquals("PUT /api/themes/t1", "${renamed.method} ${renamed.url.encodedPath}")
        assertEquals("Тайга", xionJson.parseToJsonElement(renamed.body!!.utf8()).jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals("/api/themes/t2", api.server.takeRequest().url.encodedPath)
        api.server.takeRequest()

        // A 404 on delete must produce a message that starts with the error text instead of
        // removing the theme.
        api.reply("""{"message":"theme_not_found"}""", code = 404)
        vm.delete(group)
        val failure = await(vm.messages) { true }
        assertTrue(failure.startsWith("Ошибка"), failure)
        val deleted = api.server.takeRequest()
        assertEquals("DELETE", deleted.method)
        assertEquals("/api/themes/t1", deleted.url.encodedPath)
    }
}
