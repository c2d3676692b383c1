package ru.garsario.garsario.ui.platform

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File

/** Общее: разобрать Transferable (drop ИЛИ clipboard) в Files / Picture / null. */
object DropAndPaste {
    fun read(t: Transferable?): Dropped? {
        if (t == null) return null
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                val files = (t.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
                    ?.filterIsInstance<File>().orEmpty()
                    .distinctAttachmentFiles()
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
