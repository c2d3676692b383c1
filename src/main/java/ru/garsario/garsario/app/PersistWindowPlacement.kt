/*
 * Saves the window's maximized flag, position and size to key-value preferences whenever any of
 * them changes, by watching Compose window state as a snapshot flow.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.collectLatest
import ru.garsario.garsario.core.platform.KeyValuePrefs

internal suspend fun persistWindowPlacement(state: WindowState, prefs: KeyValuePrefs) {
    // Each change to placement, position or size emits a new triple, and each triple is written as
    // one edit batch.
    snapshotFlow { Triple(state.placement, state.position, state.size) }.collectLatest { (placement, pos, size) ->
        prefs.edit()
            .putBoolean("maximized", placement == WindowPlacement.Maximized)
            .apply {
                // Position and size are stored only while floating, so maximized or fullscreen
                // bounds never overwrite the last normal geometry. A non-absolute position leaves
                // x and y untouched.
                if (placement == WindowPlacement.Floating) {
                    if (pos is WindowPosition.Absolute) {
                        putInt("x", pos.x.value.toInt()).putInt("y", pos.y.value.toInt())
                    }
                    putInt("w", size.width.value.toInt()).putInt("h", size.height.value.toInt())
                }
            }
            .apply()
    }
}
