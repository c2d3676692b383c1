package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color

/**
 * The call overlay's own glass material kit: a tint plus highlight and rim colours,
 * drawn without blurring any backdrop content.
 */
internal object CallGlass {
    /** The glass tint; its alpha depends on whether the pane sits over video. */
    fun tint(overVideo: Boolean): Color =
        Color(0xFF18272F).copy(alpha = if (overVideo) 0.86f else 0.94f)

    /**
     * Top stops of the sheen and rim gradients; both fade from these alphas.
     */
    val highlight = Color.White.copy(alpha = 0.09f)
    val rim = Color.White.copy(alpha = 0.24f)
}
