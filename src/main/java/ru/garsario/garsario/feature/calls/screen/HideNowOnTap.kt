/*
 * Runs a tap detector that invokes the hide callback on every tap.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap: hide the chrome immediately. */
internal suspend fun PointerInputScope.hideNowOnTap(hideNow: State<() -> Unit>) {
    // The callback is read from state on each tap, so a replaced lambda takes effect.
    detectTapGestures { hideNow.value() }
}
