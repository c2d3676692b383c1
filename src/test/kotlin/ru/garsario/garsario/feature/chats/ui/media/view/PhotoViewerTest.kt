/*
 * Renders PhotoViewerDialog off screen in an ImageComposeScene, sends a right-arrow key, and then
 * reads every Text in the semantics tree to see which page counter is shown. Both pages hold the
 * same Attachment, so the test catches paging that tells photos apart only by url. Frames are
 * drawn on a clock the test advances by hand, so any paging animation completes without waiting in
 * real time.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts

/** Job: the photo viewer pages through the photos it is given. */
@OptIn(InternalComposeUiApi::class)
class PhotoViewerTest {
    @Test
    fun `the right arrow pages on to a photo that shares the first one's url`() {
        Xion.graph = DaggerAppGraph.create()
        val photo = Attachment("image", "file:///forwarded.png")
        val scene = ImageComposeScene(800, 600) { PhotoViewerDialog(listOf(photo, photo), 0, onDismiss = {}) }
        // Unmerged nodes, so text nested inside merged containers is still found.
        fun texts() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        var frame = 0L
        // Each frame moves the clock on by 16 ms, given in nanoseconds, so 120 frames give the
        // dialog about two seconds of animation time.
        fun render(frames: Int) = repeat(frames) { scene.render(frame); frame += 16_000_000 }
        render(5)
        scene.sendKeyEvent(KeyEvent(Key.DirectionRight, KeyEventType.KeyDown))
        render(120)
        // On failure the message lists every text that was found.
        assertTrue(MediaTexts.pageOf(2, 2) in texts(), texts().toString())
        scene.close()
    }
}
