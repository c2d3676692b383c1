/*
 * Wraps a raw image and blur radius so that the blur can be run later as a suspend call that
 * returns the blurred copy.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.ui.blurPopupSnapshot

private class BlurSnapshotTask(
    private val raw: ImageBitmap,
    private val blurRadius: Float,
) {
    /**
     * Delegates to blurPopupSnapshot with the stored image and radius.
     */
    suspend operator fun invoke(scope: CoroutineScope): ImageBitmap = blurPopupSnapshot(raw, blurRadius)
}
