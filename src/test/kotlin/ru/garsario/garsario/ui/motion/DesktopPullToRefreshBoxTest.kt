/*
 * Drives DesktopPullToRefreshBox in an offscreen ImageComposeScene with raw mouse events: a press
 * near the top, a series of moves down the list with a render after each, and a release. It then
 * counts the refresh callbacks.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Job: a list's pull-to-refresh (calls log, chats, moderation), pulled with the mouse. */
class DesktopPullToRefreshBoxTest {
    @Test
    fun `a mouse drag down the list refreshes it`() {
        var refreshed = 0
        val scene = ImageComposeScene(300, 600) {
            DesktopPullToRefreshBox(false, { refreshed++ }) {
                LazyColumn(Modifier.fillMaxSize()) { items(3) { Text("Звонок $it") } }
            }
        }
        scene.render()
        scene.sendPointerEvent(PointerEventType.Press, Offset(150f, 20f))
        // Moves run in 20 px steps from y 40 to 560, which is 27 events. Rendering after each lets
        // every frame see the drag.
        for (y in 40..560 step 20) {
            scene.sendPointerEvent(PointerEventType.Move, Offset(150f, y.toFloat()))
            scene.render()
        }
        scene.sendPointerEvent(PointerEventType.Release, Offset(150f, 560f))
        scene.render()
        // Exactly one refresh means the long drag fires once, not once per move.
        assertEquals(1, refreshed)
        scene.close()
    }
}
