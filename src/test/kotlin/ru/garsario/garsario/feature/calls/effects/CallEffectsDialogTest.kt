/*
 * Renders the call effects dialog offscreen and finds tiles by their accessibility state
 * description. It checks that no tile reads as pinned at first, and that after selecting and
 * pinning a background only that tile does. Settings live in a temporary directory, so the test
 * starts from empty preferences.
 */
package ru.garsario.garsario.feature.calls.effects

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import ru.garsario.garsario.core.calls.effects.CallBackgroundMaskCatalog
import ru.garsario.garsario.core.calls.effects.CallEffectsSettings
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.platform.KeyValuePrefs

/** Job: the camera effects dialog marks only a pinned background as pinned, never "no background". */
class CallEffectsDialogTest {
    @Test
    fun `no tile reads pinned until a background is pinned, and then only that one`() {
        val dir = Files.createTempDirectory("call-effects").toFile()
        val settings = CallEffectsSettings(KeyValuePrefs.of(File(dir, "call-effects.json")))
        // The scene is 900 by 900 pixels.
        val scene = ImageComposeScene(900, 900) { CallEffectsDialog(CallEngineState(), onDismiss = {}, settings = settings) }
        // Renders a frame first so the semantics reflect the latest settings, then returns the
        // merged text of every node carrying the pinned state description.
        fun pinned(): List<String> {
            scene.render()
            return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                .filter { it.config.getOrNull(SemanticsProperties.StateDescription) == "Закреплён по умолчанию" }
                .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } }
        }
        assertEquals(emptyList(), pinned())

        // Any background except the none entry.
        val photo = CallBackgroundMaskCatalog.backgrounds.first { it.id != "none" }
        settings.selectBackground(photo.id)
        settings.togglePin()
        // The merged text joins the tile's texts with commas, so the part before the first comma
        // is the title.
        assertEquals(photo.title, pinned().single().substringBefore(","))
        scene.close()
        dir.deleteRecursively()
    }
}
