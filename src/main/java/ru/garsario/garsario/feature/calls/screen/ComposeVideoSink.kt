/*
 * Turns each incoming BGRA frame into a Compose image bitmap with its rotation normalized, and
 * publishes it as snapshot state so the UI recomposes on every new frame. After clear, later
 * frames are dropped.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import ru.garsario.garsario.core.calls.engine.RtcFrame
import ru.garsario.garsario.core.calls.engine.RtcVideoSink

/**
 * Приёмник видеокадров для Compose-дерева: последний кадр в observable-вид.
 * Кадры после [clear] игнорируются.
 */
class ComposeVideoSink : RtcVideoSink {

    var frame: ShownFrame? by mutableStateOf(null)
        private set

    /**
     * Volatile, so onFrame calls on other threads see the write made in clear.
     */
    @Volatile
    private var active: Boolean = true

    override fun onFrame(frame: RtcFrame) {
        if (!active) return
        try {
            val info = ImageInfo(frame.width, frame.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
            // Row stride is four bytes per pixel, so a 640-wide frame gives 2560.
            val image = Image.makeRaster(info, frame.bgra, frame.width * 4)
            // Brings any rotation into 0..359, so -90 becomes 270 and 450 becomes 90.
            val degrees = ((frame.rotation % 360) + 360) % 360
            this.frame = ShownFrame(image.toComposeImageBitmap(), degrees)
        } catch (_: Throwable) {
            // кривой кадр пропускается
        }
    }

    fun clear() {
        active = false
        frame = null
    }
}
