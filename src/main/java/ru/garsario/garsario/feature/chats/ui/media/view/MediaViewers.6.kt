package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import coil3.compose.AsyncImagePainter
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import androidx.compose.runtime.rememberCoroutineScope

@Composable
private fun photoViewerContent(start: Int, images: List<Attachment>, onDismiss: () -> Unit) {
    // images must not be empty: lastIndex is then -1, and coerceIn throws when its maximum is
    // below its minimum. An out-of-range start is clamped, so 7 with three images opens page 2.
    val coerced = start.coerceIn(0, images.lastIndex)
    val pager = rememberPagerState(initialPage = coerced) { images.size }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    RequestViewerFocus(focus)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .viewerKeys(pager, scope, focus, onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            key = { photoViewerKey(images, it) },
        ) { page -> photoViewerPage(images, pager, page) }
        PagerArrows(pager, tint = Color.White, background = Color.Black.copy(alpha = 0.45f))
        // Pages are counted from one for display, so page 0 of three gives pageOf(1, 3). A single
        // image shows no title.
        ViewerTopBar(
            title = if (images.size > 1) MediaTexts.pageOf(pager.currentPage + 1, images.size) else null,
            onBack = onDismiss,
        )
    }
}

// Applies the current zoom and pan to the image layer.
private fun GraphicsLayerScope.zoomableImageLayer(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    scaleX = scale.floatValue
    scaleY = scale.floatValue
    translationX = offset.value.x
    translationY = offset.value.y
}

/**
 * Mirrors the painter state into the loading and failed flags.
 */
private fun zoomableImageState(
    imageStarted: Long,
    imageMeasured: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    state: AsyncImagePainter.State,
) {
    // imageMeasured makes the stage report happen once, on the first Success or Error.
    if (!imageMeasured.value &&
        (state is AsyncImagePainter.State.Success || state is AsyncImagePainter.State.Error)
    ) {
        imageMeasured.value = true
        UiPerformance.stage(
            if (state is AsyncImagePainter.State.Success) "image-ready" else "image-failed",
            imageStarted,
        )
    }
    // Empty counts as loading, so the image shows as loading before its request begins.
    loading.value = state is AsyncImagePainter.State.Loading || state is AsyncImagePainter.State.Empty
    failed.value = state is AsyncImagePainter.State.Error
}
