/*
 * Checks how CallNotices routes a notice. With no attached host the notice goes to the posting
 * lambda; with at least one host it becomes the current on-screen notice. Hosts are counted, so
 * every attach needs its own detach before notices fall back to posting.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** Job: call notices reach the on-screen host while one is attached, else a desktop notification. */
class CallNoticesTest {
    private val posted = mutableListOf<String>()
    private val notices = CallNotices { posted += it }

    @Test
    fun `a notice without a host becomes a desktop notification, with one it shows on screen`() {
        notices.show("Не отвечает")
        assertEquals(listOf("Не отвечает"), posted)
        // A posted notice never appears in current.
        assertNull(notices.current.value)

        notices.attachHost()
        notices.show("Связь восстановлена")
        val first = notices.current.value!!
        notices.show("Связь восстановлена")
        // Showing the same text twice gives a distinct notice, so a repeat replaces the first one
        // instead of being taken as equal. dismiss clears the notice by its id.
        assertNotEquals(first, notices.current.value)
        notices.dismiss(notices.current.value!!.id)
        assertNull(notices.current.value)
        // Both on-screen notices stayed off the posting path, so only the first notice was posted.
        assertEquals(1, posted.size)
    }

    @Test
    fun `two hosts keep the screen channel until the last one leaves`() {
        notices.attachHost()
        notices.attachHost()
        // After one of two attaches is undone, one host remains and the notice still shows on
        // screen.
        notices.detachHost()
        notices.show("Участник вошёл")
        assertEquals("Участник вошёл", notices.current.value?.text)
        notices.detachHost()
        notices.show("Участник вышел")
        assertEquals(listOf("Участник вышел"), posted)
    }
}
