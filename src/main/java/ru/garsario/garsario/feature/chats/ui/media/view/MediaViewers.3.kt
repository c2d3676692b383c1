package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.imageModel
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Shows an image attachment that can be zoomed and panned by taps and gestures, with a
// progress indicator while loading and a broken-image message when loading fails.
@Composable
internal fun ZoomableImage(
    att: Attachment,
    active: Boolean,
    modifier: Modifier = Modifier,
    contentColor: Color = Color.White,
    onTap: (() -> Unit)? = null,
) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on att.url, so a new url restarts the timer and resets imageMeasured.
    val imageStarted = remember(att.url) { System.nanoTime() }
    var imageMeasured by remember(att.url) { mutableStateOf(false) }
    // Single tap, distinct from double-tap to zoom.
    val tapCb = rememberUpdatedState(onTap)

    // Reset zoom whenever the image is not active.
    LaunchedEffect(active) {
        if (!active) {
            scale = 1f
            offset = Offset.Zero
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerHoverIcon(
                if (scale > 1.01f) PointerIcon.Hand else PointerIcon.Default,
            )
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts this handler. So the lambdas read scale
                // through state at event time, and onTap through tapCb, which always holds the
                // latest callback.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) {
                            // 1.01 rather than 1 means a scale left just above 1 counts as
                            // unzoomed. A double-tap then zooms in instead of resetting, and the
                            // hover icon stays default.
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            val target = 2.5f
                            val center = Offset(size.width / 2f, size.height / 2f)
                            val c = tap - center
                            // c - c * target keeps the tapped point in place when scaling about
                            // the center. A tap 100 px right of center gives c = (100, 0) and
                            // offset = (-150, 0), since 100 × 2.5 − 150 = 100. The offset is
                            // passed through clampOffset with the target scale and the box size
                            // before scale is set.
                            offset = clampOffset(c - c * target, target, size.width.toFloat(), size.height.toFloat())
                            scale = target
                        }
                    },
                    onTap = { tapCb.value?.invoke() },
                )
            }
            // Zoom and pan driven by raw pointer events.
            .pointerInput(Unit) {
                awaitPointerEventScope { pinchZoomGesture({ scale }, { scale = it }, { offset = it }) }
            }
            // Zoom and pan handled gesture by gesture.
            .pointerInput(Unit) {
                awaitEachGesture { eachGestureZoom({ scale }, { scale = it }, { offset = it }) }
            },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = att.imageModel(),
            contentDescription = "Открыть фото",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { zoomableImageGraphicsLayer({ scale }, { offset }, this) },
            onState = {
                zoomableImageOnState(
                    { imageStarted }, { imageMeasured }, { loading }, { failed }, { loading = it }, { failed = it }, it,
                )
            },
            contentScale = ContentScale.Fit,
        )
        // The spinner is hidden once failed is set, even if loading is still true, so it never
        // shows together with the error.
        if (loading && !failed) {
            CircularProgressIndicator(color = contentColor)
        }
        if (failed) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(XionIcons.brokenImageOutlined, null, Modifier.size(48.dp), contentColor)
                Spacer(Modifier.height(8.dp))
                Text("Не удалось загрузить фото", color = contentColor, textAlign = TextAlign.Center)
            }
        }
    }
}
