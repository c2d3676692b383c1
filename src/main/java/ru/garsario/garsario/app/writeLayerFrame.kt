/*
 * Converts the layer to an ImageBitmap and returns writeAppFrame's file.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.graphics.layer.GraphicsLayer
import java.io.File

internal suspend fun writeLayerFrame(layer: GraphicsLayer): File = writeAppFrame(layer.toImageBitmap())
