package ru.garsario.garsario.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

class GlassBackdrop089(val layer: GraphicsLayer) {
    /**
     * Starts at Offset.Zero and this class never updates it.
     */
    var origin: Offset = Offset.Zero
    internal var windowInfo093: Any? = null
}
