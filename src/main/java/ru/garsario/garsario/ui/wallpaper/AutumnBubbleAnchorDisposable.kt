package ru.garsario.garsario.ui.wallpaper

import androidx.compose.runtime.DisposableEffectResult

// Убирает анкор реплики из сцены, когда она покидает композицию.
class AutumnBubbleAnchorDisposable(
    private val scene: AutumnAnchors,
    private val id: String,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        scene.bubbles.remove(id)
    }
}
