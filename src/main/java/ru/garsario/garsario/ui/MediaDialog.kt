/*
 * Wraps Dialog with the caller's arguments and clears LocalGlassBackdrop for its content. Inside,
 * usableGlassBackdrop sees no backdrop, so controlGlass draws its opaque fallback plates.
 */
package ru.garsario.garsario.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun MediaDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        // Dialog content opts out of the glass backdrop by clearing it, rather than inheriting the
        // caller's.
        CompositionLocalProvider(LocalGlassBackdrop provides null) {
            content()
        }
    }
}
