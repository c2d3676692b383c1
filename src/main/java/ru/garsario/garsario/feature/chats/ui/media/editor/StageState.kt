/*
 * Keeps view zoom, pan and stage size in Compose state, so composition reading them updates when
 * they change.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableFloatStateOf

import org.jetbrains.skia.Image
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * View-space zoom and pan plus the stage size.
 */
@Stable
class StageState {
    var zoom by mutableFloatStateOf(1f)
    var panX by mutableFloatStateOf(0f)
    var panY by mutableFloatStateOf(0f)
    var width by mutableFloatStateOf(0f)
    var height by mutableFloatStateOf(0f)
    fun reset() {
        zoom = 1f; panX = 0f; panY = 0f
    }

    /**
     * Returns null until the stage has a positive size, so gestures that need a fit do nothing
     * before layout.
     */
    fun fit(bitmap: Image, g: EditGeometry): StageFit? =
        if (width <= 0f || height <= 0f) null
        else PhotoGeometry.fit(bitmap.width, bitmap.height, g, width, height, zoom, panX, panY)

    fun centerSource(bitmap: Image, g: EditGeometry): NPoint? {
        val f = fit(bitmap, g) ?: return null
        // Takes the image's view-space center, clamped into the stage, so a panned-off image still
        // yields a visible point.
        val cx = ((f.left + f.right) / 2f).coerceIn(0f, width)
        val cy = ((f.top + f.bottom) / 2f).coerceIn(0f, height)
        return f.toSource(cx, cy, bitmap.width, bitmap.height)
    }
}
