/*
 * Builds RealtimeCoordinator with the collaborators that app startup gives it: ChatsServer's auth,
 * tokens and socket, real theme and settings repositories, and local settings stored in a
 * temporary preferences file. Each test starts the coordinator before signing in, then watches the
 * socket. Raw frames are taken off s.received, where 42 frames are Socket.IO events and 40 frames
 * are namespace connects, and connection state is polled. The first test follows sign-in, presence
 * as the window changes, settings pushed by the server, and account deletion. The second follows a
 * socket rejected for an expired token and the reconnect that carries the refreshed one.
 */
package ru.garsario.garsario.feature.realtime

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.DeviceRegistration
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector
import ru.garsario.garsario.feature.themes.data.ThemesApi
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository

/** RealtimeCoordinator as AppStartup starts it: the socket follows the session, presence and settings flow. */
class RealtimeCoordinatorTest {
    private val s = ChatsServer()
    /**
     * A new temporary directory for each test instance, so the preferences store starts empty.
     */
    private val file = Files.createTempDirectory("realtime").resolve("xion_settings.preferences_pb").toFile()
    private val local = LocalSettings(s.scope, PreferenceDataStoreFactory.createWithPath(scope = s.scope) { file.toOkioPath() })
    private val themes = ThemeController(local, s.scope)
    private val themeRepo = ThemeRepository(s.retrofit.create(ThemesApi::class.java), themes, s.disk)
    private val settings = AppSettingsRepository(s.retrofit.create(SettingsApi::class.java), s.scope)
    private val visibility = AppVisibility()
    private val coordinator = RealtimeCoordinator(
        s.auth, s.tokens, s.socket, themes, themeRepo,
        ThemeSelector(themeRepo, themes, s.auth, UsersRepository(s.retrofit.create(UsersApi::class.java), s.auth, s.disk), local, s.scope),
        settings, DeviceRegistration(), visibility, s.scope,
    )

    @AfterTest fun close() = s.close()

    /**
     * Discards received frames until one starts with prefix; each wait is up to ten seconds, and
     * an empty wait fails with the prefix in the message.
     */
    private fun frame(prefix: String): String {
        while (true) {
            val text = s.received.poll(10, TimeUnit.SECONDS) ?: error("no frame $prefix")
            if (text.startsWith(prefix)) return text
        }
    }

    /**
     * Polls the check every 20 ms and gives up after ten seconds.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(20) }

    @Test
    fun `after log-in the socket connects, presence follows the window and server events apply`() = runBlocking {
        s.route("GET /themes") {
            reply(200, """[{"id":"t1","name":"Лес","palette":{"mode":"light"}},{"id":"t2","name":"Море","palette":{"mode":"light"},"isDefault":true}]""")
        }
        coordinator.start()
        // Starting alone does not connect; the socket waits until a session exists.
        assertFalse(s.socket.isConnected())
        s.signIn()
        until { s.socket.isConnected() }
        // The first event after connecting reports presence as inactive, because no window state
        // has been set yet.
        assertEquals("""42["presence:state",{"active":false}]""", frame("42"))
        // the theme restored at sign-in: the user has none, so the default one
        until { themes.pair.value.contains("t2") }

        // A visible, focused window turns presence active, and a new event is sent for it.
        visibility.setWindowState(visible = true, minimized = false, focused = true)
        assertEquals("""42["presence:state",{"active":true}]""", frame("42"))

        // statusTtlHours of 12.7 is read as 12, so the fraction is dropped rather than rounded up.
        s.push("settings:updated", """{"heritageImageUrl":"https://cdn.example/h.jpg","statusTtlHours":12.7}""")
        until { settings.state.value.statusTtlHours == 12 }
        assertEquals("https://cdn.example/h.jpg", settings.state.value.heritageImageUrl)
        // An explicit null clears the image URL, while the string "x" for statusPhotoSeconds is
        // not taken and the value reads 5.
        s.push("settings:updated", """{"heritageImageUrl":null,"statusPhotoSeconds":"x"}""")
        until { settings.state.value.heritageImageUrl == null }
        assertEquals(5, settings.state.value.statusPhotoSeconds)

        // Deleting the account ends the session, which also closes the socket and leaves the auth
        // state without a user.
        s.auth.accountDeleted()
        until { !s.socket.isConnected() }
        assertTrue(withTimeout(1_000) { s.auth.state.first() }.user == null)
    }

    @Test
    fun `a start with an expired saved token reopens the socket with the refreshed one`() = runBlocking {
        // The last run left its pair and profile; the server has since let the access token expire.
        val me = """{"id":"me","login":"me","firstName":"Я"}"""
        s.tokens.saveUserJson(me)
        val turnedAway = CountDownLatch(1)
        // The old access token gets a 401, and that reply is held until the latch opens, so the
        // refresh cannot finish before the socket has been rejected; any other token gets the
        // profile.
        s.route("GET /users/me") {
            if (it.headers["Authorization"] != "Bearer access") reply(200, me)
            else reply(401, "{}").also { turnedAway.await(10, TimeUnit.SECONDS) }
        }
        s.route("POST /auth/refresh") { reply(200, """{"accessToken":"fresh","refreshToken":"r2"}""") }
        coordinator.start()
        s.signIn()
        // The first connect packet carries the old access token.
        assertTrue("\"token\":\"access\"" in frame("40"))
        // Once the server has rejected the socket and it reads as disconnected, the latch lets the
        // held 401 go out.
        s.rejectSocket()
        until { !s.socket.isConnected() }
        turnedAway.countDown()

        // The reconnect carries the token returned by the refresh.
        assertTrue("\"token\":\"fresh\"" in frame("40"))
        until { s.socket.isConnected() }
    }
}
