/*
 * Feeds ShellBadges from a routed server's chat list and its section-read counters, and watches
 * two outputs: the Chats tab count and the app badge count. The test signs in, starts the badges
 * and refreshes chats, then brings the window forward to trigger a reload of the reads. Finally it
 * marks a section seen and expects the app badge to drop by that section's count.
 */
package ru.garsario.garsario.feature.shell

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.core.badge.AppBadge
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.feature.chats.data.ChatsServer
import ru.garsario.garsario.feature.chats.data.ChatsServer.Companion.reply
import ru.garsario.garsario.feature.reads.data.ReadsApi
import ru.garsario.garsario.feature.reads.data.ReadsRepository

/** The Chats rail badge and the app badge, fed by the chat list and the section reads. */
class ShellBadgesTest {
    private val s = ChatsServer()

    @AfterTest fun close() = s.close()

    @Test
    fun `badges count unread main chats plus unread sections, reloaded when the app comes forward`() = runBlocking<Unit> {
        s.route("GET /chats") {
            reply(200, """[{"id":"c1","type":"direct","unread":3},{"id":"c2","type":"group","markedUnread":true},
                {"id":"c3","type":"group","unread":5,"archived":true},{"id":"c4","type":"family","familyId":"f","unread":7}]""")
        }
        // Only events, at 2, is a whole non-negative number: voting is a string and announcements
        // is negative.
        s.route("GET /reads") { reply(200, """{"events":2,"voting":"1","announcements":-1}""") }
        s.route("POST /reads/events/seen") { reply(200, "{}") }
        s.signIn()
        val reads = ReadsRepository(s.retrofit.create(ReadsApi::class.java), s.disk)
        val appBadge = AppBadge()
        val window = AppVisibility()
        // The badges combine chats, reads and auth with window visibility, and push their totals
        // into appBadge.
        val badges = ShellBadges(s.chats, reads, s.auth, appBadge, window, s.scope)
        badges.start()
        s.chats.refresh()
        // Archived and family chats stay out of the Chats badge; a chat marked unread counts.
        withTimeout(10_000) { badges.chatsTab.first { it == 2 } }
        // Bringing the window forward is what reloads the reads, so the app badge reaches 2 chats
        // + 2 events = 4 only after this call.
        window.setWindowState(visible = true, minimized = false, focused = true)
        // Only whole non-negative numbers count as section counters.
        withTimeout(10_000) { appBadge.count.first { it == 4 } }
        // markSeen zeroes the events counter locally at once, leaving the app badge at the chats'
        // 2.
        reads.markSeen("events")
        assertEquals(0, reads.unread.value["events"])
        withTimeout(10_000) { appBadge.count.first { it == 2 } }
    }
}
