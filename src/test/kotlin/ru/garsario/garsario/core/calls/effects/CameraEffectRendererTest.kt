/*
 * Exercises CameraEffectRenderer on synthetic frames. Background replacement is checked pixel for
 * pixel against the bundled photo scaled to the frame. Each mask id is drawn on a fixed face pose
 * to see that it changes the frame. The renderer is closed after each test through use.
 */
package ru.garsario.garsario.core.calls.effects

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.calls.effects.processing.CameraEffectRenderer
import ru.garsario.garsario.core.calls.effects.processing.EffectsMasks
import ru.garsario.garsario.core.calls.effects.processing.FacePose
import ru.garsario.garsario.core.calls.effects.processing.loadEffectPhoto
import ru.garsario.garsario.core.calls.effects.processing.rgbPixels

/** Job: camera effects on ONNX Runtime — background photos over the segmented person, masks on faces. */
class CameraEffectRendererTest {
    private val w = 64
    private val h = 48

    @Test
    fun `a background photo replaces what the segmenter calls background and keeps the person`() {
        CameraEffectRenderer().use { renderer ->
            val choice = CameraEffectChoice(backgroundId = "lake")
            val photo = rgbPixels(loadEffectPhoto("call-effects/backgrounds/lake.webp", w, h))
            // A uniform frame that the segmenter is expected to read wholly as background.
            val background = IntArray(w * h) { 0xD02010 }
            // Only RGB is compared, so the alpha the renderer sets does not matter.
            assertContentEquals(photo, renderer.render(background, w, h, choice, 0L).rgb())
            val person = IntArray(w * h) { 0x20FF30 }
            // A second uniform frame, expected to be kept whole as person.
            assertContentEquals(person, renderer.render(person, w, h, choice, 0L).rgb())
        }
    }

    @Test
    fun `every mask and overlay draws on a face`() {
        CameraEffectRenderer().use { renderer ->
            val source = IntArray(320 * 240) { 0x404040 }
            val face = FacePose(160f, 120f, 120f, 10f)
            // An id counts as failed if overlay throws (getOrDefault(true)) or returns a frame
            // equal to the source.
            val failed = EffectsMasks.ids.filter { id ->
                runCatching { renderer.overlay(source, 320, 240, id, listOf(face), 1_500_000_000L) }
                    .map { it.contentEquals(source) }.getOrDefault(true)
            }
            assertEquals(emptyList(), failed, "masks that threw or drew nothing")
        }
    }

    @Test
    fun `the pinwheel's blades are filled, not only outlined`() {
        CameraEffectRenderer().use { renderer ->
            val source = IntArray(400 * 300) { 0x404040 }
            val out = renderer.overlay(source, 400, 300, "party_pinwheel", listOf(FacePose(200f, 150f, 200f, 0f)), 0L)
            // The middle of the right pinwheel's first blade, away from its edges.
            assertNotEquals(0x404040, out[117 * 400 + 300] and 0xFFFFFF)
        }
    }

    @Test
    fun `a face with no size gets no overlay`() {
        CameraEffectRenderer().use { renderer ->
            val source = IntArray(w * h) { 0x404040 }
            // The face's size is zero here.
            val out = renderer.overlay(source, w, h, "animal_wolf", listOf(FacePose(10f, 10f, 0f, 0f)), 0L)
            assertContentEquals(source, out)
        }
    }

    /**
     * Masks off the alpha byte of each pixel.
     */
    private fun IntArray.rgb() = IntArray(size) { this[it] and 0xFFFFFF }
}
