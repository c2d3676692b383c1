package ru.garsario.garsario.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.launch
import java.io.File

/**
 * Remembers a no-arg lambda that opens the platform file picker, then forwards the
 * chosen files (if any) to [onPicked].
 */
@Composable
fun rememberFilePicker(
    title: String,
    kind: PickKind,
    multiple: Boolean = false,
    onPicked: (List<File>) -> Unit,
): () -> Unit {
    val scope = rememberCoroutineScope()
    // Read through state so the remembered lambda calls the latest onPicked without being rebuilt
    // when it changes.
    val currentOnPicked = rememberUpdatedState(onPicked)
    return remember(title, kind, multiple) {
        {
            scope.launch {
                val files = FilePicker.open(title, kind, multiple)
                // An empty result never reaches onPicked.
                if (files.isNotEmpty()) currentOnPicked.value(files)
            }
        }
    }
}
