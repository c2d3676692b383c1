/*
 * Opens VideoPlayerDialog on a temp .mp4 that holds plain text. It then renders the scene on the
 * real clock, sleeping between frames, until the can't-play text shows or a minute has passed. It
 * asserts once more at the end, so a timeout fails with the texts it saw.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.data.Attachment

/** Job: a received video that can't play shows the viewer's error panel, not a spinner for ever. */
class VideoViewerTest {
    @Test
    fun `a file that is not a video ends in the can't-play panel`() {
        Xion.graph = DaggerAppGraph.create()
        // The name says .mp4 but the content is text, so only the content shows it is not a video.
        val file = File.createTempFile("clip", ".mp4").apply { writeText("not a video") }
        val scene = ImageComposeScene(800, 600) { VideoPlayerDialog(Attachment("video", "file://${file.path}"), onDismiss = {}) }
        fun texts() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // A 60-second deadline on the wall clock; the loop stops as soon as the text appears.
        val until = System.currentTimeMillis() + 60_000
        while (VideoOpenTexts.CANT_PLAY !in texts() && System.currentTimeMillis() < until) {
            scene.render()
            Thread.sleep(100)
        }
        assertTrue(VideoOpenTexts.CANT_PLAY in texts(), texts().toString())
        scene.close()
        file.delete()
    }
}
