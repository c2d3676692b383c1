/*
 * Unit checks on the photo editor's pure rules. A three-photo PhotoEditorSession drives the back
 * handler and photo removal, PhotoGeometry and saturation are checked against worked numbers, and
 * CaptionPlan decides how captions split photos into messages. Each test builds its own session,
 * so no state carries between them.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The photo editor's session and back rules, and the geometry and filters it bakes. */
class PhotoEditorRulesTest {
    /**
     * A fresh session of three photos with ids 1, 2 and 3.
     */
    private fun session() = PhotoEditorSession().apply {
        add(listOf(EditorPhoto(1, File("a.jpg")), EditorPhoto(2, File("b.jpg")), EditorPhoto(3, File("c.jpg"))))
    }

    @Test
    fun `back closes the text tool, then the tool, then filters, asks with changes and closes without`() {
        val s = session()
        var closed = 0
        val ask = mutableStateOf(false)
        val tool = mutableStateOf(Tool.Text)
        val draft = mutableStateOf<StickerOverlay?>(StickerOverlay(1, "", 0, NPoint(0.5f, 0.5f), 0.1f))
        val filters = mutableStateOf(true)
        // Each call reads the current state holders again, so one press undoes only the first step
        // that still applies.
        val back = { PhotoEditorDialogBack(s, { closed++ }, ask, tool, draft, filters) }
        // First press: the open text draft and the text tool close together.
        back()
        assertNull(draft.value); assertEquals(Tool.None, tool.value)
        back()
        assertFalse(filters.value)
        // A Mono filter on the shown photo counts as a change, so the next back press asks instead
        // of closing.
        PhotoEditorDialogEdit(s, s.current!!) { it.copy(filter = PhotoFilter.Mono) }
        back()
        assertTrue(ask.value); assertEquals(0, closed)
        ask.value = false
        // Setting the edits back to the defaults counts as no change, so back closes at once.
        PhotoEditorDialogEdit(s, s.current!!) { PhotoEdits() }
        back()
        assertEquals(1, closed)
    }

    @Test
    fun `removing the shown photo shows the next one, or the previous one at the end`() {
        val s = session()
        // Removing the selected middle photo moves on to id 3; removing that last one then falls
        // back to id 1.
        s.select(2)
        s.remove(2)
        assertEquals(3L, s.current?.id)
        s.remove(3)
        assertEquals(1L, s.current?.id)
    }

    @Test
    fun `a crop survives a turn back and forth, and the filters' saturation keeps grey grey`() {
        val crop = NRect(0.125f, 0.25f, 0.5f, 0.75f)
        assertEquals(crop, PhotoGeometry.rotateCropCcw(PhotoGeometry.rotateCropCw(crop)))
        val g = EditGeometry(1, crop)
        // The expected pixels are the crop measured on a 500 by 1000 frame, the image with width
        // and height swapped: 0.125 × 500 = 62.5 rounds to 63, 0.25 × 1000 = 250, 0.5 × 500 = 250,
        // 0.75 × 1000 = 750.
        assertEquals(PxRect(63, 250, 250, 750), PhotoGeometry.cropPixels(1000, 500, g))
        val m = saturation(0f)
        // A grey pixel keeps its value under full desaturation: every row sums to 1.
        for (row in 0 until 3) assertEquals(1f, m[row * 5] + m[row * 5 + 1] + m[row * 5 + 2], 1e-4f)
        // At full saturation the first row begins 1, 0, 0, so red passes through unchanged.
        assertEquals(listOf(1f, 0f, 0f), saturation(1f).slice(0..2))
    }

    @Test
    fun `a caption on the first photo alone sends one message, more captions send one each`() {
        // The caption is trimmed, and an empty caption on a later photo does not split the
        // message, so both photos go into one Message.
        assertEquals(listOf(CaptionPlan.Message(listOf("a", "b"), "подпись")), CaptionPlan.plan(listOf("a" to " подпись ", "b" to "")))
        // A caption on the second photo alone is enough to make two plans.
        assertEquals(2, CaptionPlan.plan(listOf("a" to null, "b" to "второе")).size)
    }
}
