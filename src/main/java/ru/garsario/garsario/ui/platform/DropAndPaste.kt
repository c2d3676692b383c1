package ru.garsario.garsario.ui.platform

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer

/** Общее: разобрать Transferable (drop ИЛИ clipboard) в Files / Picture / null. */
object DropAndPaste {
    fun read(t: Transferable?): Dropped? {
        if (t == null) return null
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                val files = (t.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
                    ?.filterIsInstance<File>().orEmpty()
                    .let { distinctAttachmentFiles(it) }
                if (files.isNotEmpty()) return Dropped.Files(files)
            }
        } catch (_: Throwable) {}
        // A file list wins; the image is tried only when that list is absent, unreadable or empty
        // after filtering.
        try {
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                val img = t.getTransferData(DataFlavor.imageFlavor) as? Image ?: return null
                return Dropped.Picture(img.toBuffered())
            }
        } catch (_: Throwable) {}
        return null
    }

    /** Содержимое системного clipboard в Files / Picture / null. */
    fun clipboard(): Dropped? = try {
        // A clipboard that is unavailable makes this throw, which also yields null.
        read(Toolkit.getDefaultToolkit().systemClipboard.getContents(null))
    } catch (_: Throwable) { null }

    private fun Image.toBuffered(): BufferedImage {
        if (this is BufferedImage) return this
        // Unknown sizes report -1; clamping to 1 keeps the BufferedImage constructor from
        // throwing.
        val w = getWidth(null).coerceAtLeast(1); val h = getHeight(null).coerceAtLeast(1)
        val b = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = b.createGraphics(); g.drawImage(this, 0, 0, null); g.dispose(); return b
    }
}

/**
 * Keeps only regular files from [files] that are neither already among
 * [existing] nor repeated within [files] itself. Files are compared by their
 * lowercased canonical path; files whose path can't be resolved are dropped.
 */
internal fun distinctAttachmentFiles(files: List<File>, existing: List<File> = emptyList()): List<File> {
    // Lowercased canonical path, or null when it can't be resolved.
    fun identity(file: File): String? = runCatching { file.canonicalPath.lowercase() }.getOrNull()

    // Existing files whose path can't be resolved add nothing to the set.
    val seen = existing.mapNotNull { identity(it) }.toMutableSet()
    // seen::add returns false for a path already present, so only the first file with a given
    // identity passes. isFile is checked first, so directories never claim a path, and
    // unresolvable files are dropped.
    return files.filter { file -> file.isFile && identity(file)?.let(seen::add) == true }
}

/**
 * Ctrl+V (without Alt or Shift) that hands what [read] returns to [onPaste].
 * The key event is consumed only when something was read.
 */
internal fun Modifier.pasteAttachments(
    enabled: Boolean = true,
    read: () -> Dropped? = DropAndPaste::clipboard,
    onPaste: (Dropped) -> Unit,
): Modifier = onPreviewKeyEvent { event ->
    if (
        !enabled ||
        event.type != KeyEventType.KeyDown ||
        !event.isCtrlPressed ||
        event.isAltPressed ||
        event.isShiftPressed ||
        event.key != Key.V
    ) {
        return@onPreviewKeyEvent false
    }
    // Returning false when nothing was read leaves Ctrl+V to other handlers.
    val dropped = read() ?: return@onPreviewKeyEvent false
    onPaste(dropped)
    true
}

/**
 * Makes the element accept drag-and-drop: [hovering] tracks whether a drag is
 * over it, and whatever can be read from a drop is passed to [onDrop].
 */
@Composable
internal fun Modifier.acceptDrops(hovering: MutableState<Boolean>, onDrop: (Dropped) -> Unit): Modifier {
    // The target below is remembered once, so it reaches the latest onDrop through this state.
    val currentOnDrop by rememberUpdatedState(onDrop)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                hovering.value = true
            }

            override fun onExited(event: DragAndDropEvent) {
                hovering.value = false
            }

            /**
             * This also clears the hover when a drag ends without an exit event.
             */
            override fun onEnded(event: DragAndDropEvent) {
                hovering.value = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The hover is cleared before reading, so the mask goes away even when the drop is
                // refused.
                hovering.value = false
                // Returning false reports the drop as not accepted.
                val dropped = DropAndPaste.read(event.awtTransferable) ?: return false
                currentOnDrop(dropped)
                return true
            }
        }
    }
    // Every drag session is accepted here; unreadable content is turned away only at drop time.
    return dragAndDropTarget({ true }, target)
}

/**
 * True while a drag hovers the element — for a "drop here" hint.
 */
@Composable
internal fun rememberDropHover(): MutableState<Boolean> = remember { mutableStateOf(false) }

/**
 * Drop target that stays invisible until you drag over it. While hovering the
 * element is covered with a translucent mask carrying [hint], centred. The
 * content underneath is drawn first and only painted over.
 */
@Composable
internal fun dropZone(hovering: MutableState<Boolean>, hint: String, onDrop: (Dropped) -> Unit): Modifier {
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.headlineSmall.copy(color = Color.White)
    val scrim = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    val show by hovering
    return Modifier.acceptDrops(hovering, onDrop).then(
        Modifier.drawWithContent {
            // Content goes first so the scrim and hint paint over it.
            drawContent()
            if (show) {
                drawRect(color = scrim)
                val layout = measurer.measure(hint, style)
                // Centred: in a 400-wide element, a 100-wide hint starts at x = 150.
                drawText(
                    layout,
                    topLeft = Offset(
                        (size.width - layout.size.width) / 2f,
                        (size.height - layout.size.height) / 2f,
                    ),
                )
            }
        }
    )
}
