/*
 * Reads the whole encoded image file into memory and converts it through Skia into a Compose
 * bitmap.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

internal suspend fun decodeImage(file: File): ImageBitmap {
    return Image.makeFromEncoded(file.readBytes()).use { it.toComposeImageBitmap() }
}
