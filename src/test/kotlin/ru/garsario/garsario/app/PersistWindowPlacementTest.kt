/*
 * Checks that persistWindowPlacement writes a floating window's position and size to the prefs. It
 * also checks that a later maximized state records the maximized flag but leaves the stored
 * floating size alone.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import ru.garsario.garsario.core.platform.KeyValuePrefs

class PersistWindowPlacementTest {
    @Test
    fun `the floating window's place and size are kept, and maximizing keeps them`() = runTest {
        // A temp file name is reserved and then deleted, so the prefs start from a missing file.
        val prefs = KeyValuePrefs.of(File.createTempFile("window", ".json").apply { delete() })
        val state = WindowState(WindowPlacement.Floating, false, WindowPosition(120.dp, 80.dp), DpSize(900.dp, 700.dp))
        val job = launch { persistWindowPlacement(state, prefs) }
        // runCurrent lets the launched coroutine run its first pass before it is cancelled.
        runCurrent()
        job.cancel()
        // Each default is the opposite of the expected value, so every field must have been
        // written.
        assertEquals(listOf(false, 120, 80, 900, 700), listOf(prefs.getBoolean("maximized", true), prefs.getInt("x", 0), prefs.getInt("y", 0), prefs.getInt("w", 0), prefs.getInt("h", 0)))

        val maximized = WindowState(WindowPlacement.Maximized, false, WindowPosition(0.dp, 0.dp), DpSize(1920.dp, 1080.dp))
        val again = launch { persistWindowPlacement(maximized, prefs) }
        runCurrent()
        again.cancel()
        // w stays at 900 and not 1920, so the maximized size is not stored.
        assertEquals(listOf(true, 900), listOf(prefs.getBoolean("maximized", false), prefs.getInt("w", 0)))
    }
}
