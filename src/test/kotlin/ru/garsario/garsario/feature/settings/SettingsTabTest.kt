/*
 * Drives SettingsViewModel and its sub-screen view models against ChatsServer's routed loopback
 * server, storing preferences in a per-instance temp directory. Every view model is built through
 * settings(), which signs in first and wires the settings, safety, update and badge collaborators
 * to the same Retrofit client and scope. Tests register routes before acting, then poll flows with
 * await until the expected value appears, and check sent requests with s.next. Main is replaced
 * before each test and restored after. Desktop prefs and message sounds are process-wide, so the
 * tests that touch them put back the earlier values in finally blocks.
 */
package ru.garsario.garsario.feature.settings

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.ViewModelStore
import java.io.File
import java.nio.file.Files
import java.time.LocalTime
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.DesktopPrefs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.core.sound.MessageSounds
import ru.garsario.garsario.core.sound.MessageTone
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.update.UpdateApi
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadSettings
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoMediaKind
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoNetwork
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel
import ru.garsario.garsario.feature.settings.ui.SettingsBadge
import ru.garsario.garsario.feature.settings.ui.SettingsViewModel

/** The settings tab and its sub-screens through SettingsViewModel and the stores they write, against a server on loopback. */
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsTabTest {
    /**
     * One routed server per test instance; it supplies Retrofit, auth, chats, the socket and the
     * coroutine scope that everything else shares.
     */
    private val s = ChatsServer()
    /**
     * Holds every view model the test creates, so clearing it in close() ends their viewModelScope
     * work.
     */
    private val store = ViewModelStore()
    /**
     * A fresh temp directory per instance keeps one test's DataStore and JSON prefs from leaking
     * into another.
     */
    private val dir = Files.createTempDirectory("settings").toFile()
    /**
     * One DataStore file on the server's scope serves the view model, ThemeController and the
     * floating-call check, so they all read what the others wrote.
     */
    private val local = LocalSettings(s.scope, PreferenceDataStoreFactory.createWithPath(scope = s.scope) { File(dir, "xion_settings.preferences_pb").toOkioPath() })

    /**
     * View models launch on Dispatchers.Main, which has no UI thread in a unit test;
     * UnconfinedMain stands in until resetMain.
     */
    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        // Clears the view models before closing the server, so their coroutines are cancelled
        // while the server still answers, and only then restores Main.
        store.clear(); s.close(); Dispatchers.resetMain()
    }

    /**
     * Signing in blocks until done, so the view model sees a signed-in user from its first read of
     * auth state.
     */
    private fun settings(): SettingsViewModel {
        runBlocking { s.signIn() }
        val safety = SafetyRepository(s.retrofit.create(SafetyApi::class.java), s.retrofit.create(AuthApi::class.java), s.auth,
            ReportedContent(load = { emptySet() }, save = {}), s.socket, s.scope)
        val updates = UpdateService(s.retrofit.create(UpdateApi::class.java), NetworkModule.provideBareClient(), s.scope)
        return SettingsViewModel(
            s.auth, local, AppSettingsRepository(s.retrofit.create(SettingsApi::class.java), s.scope), s.chats,
            SettingsBadge(s.chats, s.auth, updates, safety, s.scope), updates, ThemeController(local, s.scope), safety, s.scope,
            AutoDownloadSettings(KeyValuePrefs.of(File(dir, "auto.json"))),
        ).also { store.put("settings", it) }
    }

    /**
     * Blocks for up to ten seconds until the flow emits a value matching until and returns it; a
     * flow that never matches fails the test with a timeout.
     */
    private fun <T> await(flow: Flow<T>, until: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(until) } }

    @Test
    fun `the tab shows me, counts the suggestions and admin reports, opens the suggestions chat, checks updates and logs out`() {
        // The user is an admin, which is what lets the reports badge count at all.
        s.route("GET /users/me") { reply(200, """{"id":"me","login":"anna","firstName":"Анна","isAdmin":true}""") }
        // The suggestions chat has a null title and 2 unread; the events chat has 5 unread and
        // stays out of the suggestions count.
        s.route("GET /chats") { reply(200, """[{"id":"sg","type":"group","title":null,"systemKey":"suggestions","unread":2},
            {"id":"ev","type":"group","title":"События","systemKey":"events","unread":5}]""") }
        s.route("GET /admin/reports") { reply(200, """{"items":[{"id":"r1","targetType":"user","targetId":"u2","reason":"spam"}]}""") }
        s.route("GET /app/version") { reply(200, """{"platform":"windows","versionCode":281,"url":"https://dl.example/XION.msi"}""") }
        val vm = settings()
        assertEquals("anna", vm.user.value?.login)
        // The badges read the chat list, so it must be refreshed before the suggestions count can
        // reach 2; the single report item gives reports == 1.
        runBlocking { s.chats.refresh() }
        val badges = await(vm.badges) { it.suggestions == 2 && it.reports == 1 }
        assertEquals(0, badges.admins)
        vm.onShown()
        // After onShown, the test expects a request for the admin reports.
        s.next("/admin/reports")

        // The route points at the chat whose systemKey is suggestions, and its null title is
        // replaced by a fixed title.
        val route = vm.suggestionsRoute()!!
        assertEquals("sg", route.chatId)
        assertEquals("Предложения", route.title)

        vm.checkUpdate()
        assertEquals("У вас последняя версия", await(vm.messages) { true })
        // Rerouting to a 500 makes the next check end with the failure message instead of the
        // up-to-date one.
        s.route("GET /app/version") { reply(500, "{}") }
        vm.checkUpdate()
        assertEquals("Не удалось проверить обновления", await(vm.messages) { true })

        s.route("POST /auth/logout") { reply(200, "{}") }
        vm.logout()
        await(s.auth.state) { it.status == AuthStatus.Unauthenticated }
        await(vm.loggingOut) { !it }
        // Once auth is Unauthenticated and loggingOut has turned false, the reports badge must
        // fall to 0.
        assertEquals(0, await(vm.badges) { it.reports == 0 }.reports, "reports count only for a signed-in admin")
    }

    @Test
    fun `calls, events and status choices are kept, and a refused save is told and rolled back`() {
        var ttl = 200
        s.route("GET /settings/public") { reply(200, """{"statusPhotoSeconds":5,"statusTtlHours":24}""") }
        s.route("POST /settings/status-ttl-hours") { reply(ttl, """{"hours":12}""") }
        // Photo-seconds saves are always refused, with a server message that the view model
        // appends to its failure text.
        s.route("POST /settings/status-photo-seconds") { reply(403, """{"message":"Только для администратора"}""") }
        val vm = settings()
        // No chats are routed in this test, so there is no suggestions chat: the route is null and
        // a message is emitted.
        assertNull(vm.suggestionsRoute())
        assertEquals("Чат предложений пока недоступен", await(vm.messages) { true })

        // These writes go to the DataStore asynchronously, so each result is awaited through its
        // flow rather than read at once. Text scale index 99 clamps to the top scale, 1.5.
        vm.setAudioRoute(AudioRoutePref.Speaker)
        vm.setWeakNet(false)
        vm.setEventBadgeDays(3)
        vm.setTextScaleIndex(99)
        await(vm.audioRoute) { it == AudioRoutePref.Speaker }
        await(vm.weakNet) { !it }
        await(vm.eventBadgeDays) { it == 3 }
        await(vm.textScale) { it == 1.5 }

        // A successful save emits a message with a fixed prefix, sends {"hours":12} and stores the
        // server's 12 in shared.
        vm.saveStatusTtlHours(12)
        assertTrue(await(vm.messages) { true }.startsWith("Статусы исчезают: "))
        assertEquals("""{"hours":12}""", s.next("/settings/status-ttl-hours").body?.utf8())
        assertEquals(12, vm.shared.value.statusTtlHours)
        ttl = 500
        vm.saveStatusTtlHours(6)
        // After a failed save the message starts with the failure prefix, and shared keeps the 12
        // from the last successful save.
        assertTrue(await(vm.messages) { true }.startsWith("Не сохранилось"))
        assertEquals(12, vm.shared.value.statusTtlHours)

        // A preview changes shared at once, without a request, so 9 is visible before any save.
        vm.previewStatusPhotoSeconds(9)
        assertEquals(9, vm.shared.value.statusPhotoSeconds)
        // The refused save yields the failure prefix plus the server's message, shared returns to
        // 5, and the test also expects a public settings request.
        vm.saveStatusPhotoSeconds(9)
        assertEquals("Не сохранилось: Только для администратора", await(vm.messages) { true })
        await(vm.shared) { it.statusPhotoSeconds == 5 }
        s.next("/settings/public")
    }

    @Test
    fun `auto-download choices per network are stored and read back by the next start`() {
        val vm = settings()
        val auto = vm.autoDownloadSettings
        // The setters must have written to the file by the time they return, because a second
        // AutoDownloadSettings on the same file reads the values back at once.
        auto.setLimitMiB(AutoNetwork.WIFI, 50)
        auto.setEnabled(AutoNetwork.ROAMING, false)
        auto.setMedia(AutoNetwork.MOBILE, AutoMediaKind.VIDEO, true)
        val again = AutoDownloadSettings(KeyValuePrefs.of(File(dir, "auto.json"))).config.value
        assertEquals(50, again.profile(AutoNetwork.WIFI)!!.limitMiB)
        assertFalse(again.profile(AutoNetwork.ROAMING)!!.enabled)
        assertTrue(again.profile(AutoNetwork.MOBILE)!!.allows(AutoMediaKind.VIDEO))
        // OFFLINE has no profile, and changing it throws instead of creating one.
        assertNull(again.profile(AutoNetwork.OFFLINE))
        assertTrue(runCatching { auto.setEnabled(AutoNetwork.OFFLINE, true) }.isFailure)
    }

    @Test
    fun `desktop switches, do-not-disturb and the call return are kept, autostart needs the installed program`() {
        // DesktopPrefs takes no file, so it shares storage with the whole process; the earlier
        // switch values are saved here and written back in finally.
        val prefs = DesktopPrefs()
        val before = Triple(prefs.notifications.value, prefs.sound.value, prefs.closeToTray.value)
        try {
            prefs.setNotifications(false)
            prefs.setSound(false)
            prefs.setCloseToTray(true)
            // FOREVER keeps do-not-disturb active in a freshly read instance, and a time one
            // millisecond in the past reads as inactive.
            prefs.setDnd(DesktopPrefs.FOREVER)
            val read = DesktopPrefs()
            assertFalse(read.notifications.value)
            assertFalse(read.sound.value)
            assertTrue(read.closeToTray.value)
            assertTrue(read.dndActive)
            prefs.setDnd(System.currentTimeMillis() - 1)
            assertFalse(DesktopPrefs().dndActive)
            // Turning autostart on is expected to return false here and leave the switch off.
            assertFalse(prefs.setAutostart(true))
            assertFalse(prefs.autostart.value)
        } finally {
            // Putting do-not-disturb back to 0L clears it for other tests.
            prefs.setNotifications(before.first); prefs.setSound(before.second); prefs.setCloseToTray(before.third); prefs.setDnd(0L)
        }
        runBlocking { local.setFloatingCallReturn(true) }
        await(local.floatingCallReturn) { it }
    }

    @Test
    fun `call diagnostics show the log's tail and path, and nothing to copy without a log folder`() {
        val logs = Files.createTempDirectory("calls").toFile()
        // The clock lambda always returns 12:00, so the logged line gets the predictable stamp
        // "12:00:00.000" checked below.
        val log = CallLog({ listOf(logs) }, s.scope, Dispatchers.IO, { LocalTime.of(12, 0) }, {})
        log.log("ICE", "failed")
        val vm = CallDiagnosticsViewModel(log).also { store.put("diag", it) }
        // The diagnostics state loads in the background; the tail and path are read only after
        // loading turns false.
        val state = await(vm.state) { !it.loading }
        assertTrue("12:00:00.000 ICE: failed" in state.tail, state.tail)
        // The copy text starts with the file label followed by the log path, and that path lies
        // inside the provided folder.
        assertTrue(state.copyText.startsWith("Файл: " + state.path))
        assertTrue(state.path!!.startsWith(logs.path))

        // A folder provider that yields null means there is no log file, so canCopy is false.
        val none = CallDiagnosticsViewModel(CallLog({ listOf(null) }, s.scope, Dispatchers.IO, { LocalTime.NOON }, {})).also { store.put("none", it) }
        assertFalse(await(none.state) { !it.loading }.canCopy)
    }

    @Test
    fun `the chosen message sound is kept for the next start, and an unknown one reads as the system sound`() {
        // MessageSounds is a process-wide object, so the earlier selection is restored in finally.
        val before = MessageSounds.selection.value
        try {
            MessageSounds.select(MessageTone.Mail)
            assertEquals(MessageTone.Mail, MessageSounds.selection.value)
            // The choice is persisted under key "tone" in the "message-sound" prefs as "mail",
            // which is what the next start reads.
            assertEquals("mail", AppDirs.prefs("message-sound").getString("tone", null))
            // Playing only has to return without throwing here.
            MessageSounds.play(MessageTone.Mail)
        } finally {
            MessageSounds.select(before)
        }
        // A key that matches no tone reads as the system tone instead of failing.
        assertEquals(MessageTone.System, MessageTone.fromKey("chime"))
    }
}
