/*
 * Saves a pasted image as a PNG temp file in the paste directory and deletes that file if writing
 * fails.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

internal fun AttachViewModel.writePastedImage(image: BufferedImage): File {
    val file = File.createTempFile("paste_", ".png", files.pasteDir)
    try {
        val written = ImageIO.write(image, "png", file)
        // A false result becomes IllegalStateException, so the catch below also removes the file.
        check(written)
        return file
    } catch (error: Throwable) {
        file.delete()
        throw error
    }
}
