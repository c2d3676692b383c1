/*
 * Treats AttachmentSheetState as an immutable value: picked, toggle and takeSelection each return
 * a new state, and takeSelection also returns the files it took.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The attachment sheet's picks: what is ticked, and what a send takes. */
class AttachmentSheetStateTest {
    private val a = File("/tmp/a.jpg")
    private val b = File("/tmp/b.mp4")
    private val doc = File("/tmp/c.pdf")

    @Test
    fun `new picks are ticked alone, a file is kept once, and a send takes only ticked choices in order`() {
        var s = AttachmentSheetState().picked(listOf(a, b), AttachmentCategory.Media)
        // The second path names the same file as doc once normalised, so it is kept once and the
        // choices stay at 3.
        s = s.picked(listOf(doc, File("/tmp/../tmp/c.pdf")), AttachmentCategory.Document)
        assertEquals(3, s.choices.size)
        assertEquals(1, s.selected.size)
        assertEquals(listOf(doc), s.shown.map { it.file })
        // Ticking the first media pick joins it to the lone ticked document; the taken list below
        // follows the order of choices, not the order things were ticked.
        s = s.toggle(s.choices[0])
        val (next, taken) = s.takeSelection(enabled = true, busy = 0)
        assertEquals(listOf(a, doc), taken.map { it.file })
        assertEquals(listOf(b), next.choices.map { it.file })
        assertTrue(next.selected.isEmpty())
        // With a busy count of 1 the state comes back unchanged with nothing taken.
        assertEquals(s to emptyList(), s.takeSelection(enabled = true, busy = 1))
    }
}
